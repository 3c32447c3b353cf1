/*
 * Drives AudioCacheService and the FileDownloader service it starts against one local HTTP server
 * shared by all tests. Each test checks stored bytes, cache item status, notification progress and
 * the local broadcasts. setUp resets the LocalBroadcastManager singleton and registers a receiver
 * that records the AudioCache broadcast suffixes in seen. On a FileDownloader DOWNLOADED broadcast
 * it instead samples the download notification's progress. A test asks the cache service to
 * download, then startDownloader hands the started intent to one FileDownloader instance. finish
 * drains the IntentService worker loopers first and the main looper last, so results and
 * broadcasts are delivered before the asserts.
 */
package com.zalsabex.kids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix for the extra keys the cache service reads, such as FROM_URI and AUTOPLAY.
     */
    private static final String X = "com.zalsabex.kids.extra.";
    /**
     * Filled once from a Random seeded with 1, so the served audio is the same on every run and
     * can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[300000];
    /**
     * Both latches count down only once, so only one test per run can use the /slow path.
     * slowStarted fires after the first 8192 bytes are flushed, and slowRelease holds back the
     * rest.
     */
    private static final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    private static HttpServer server;
    private final List<String> seen = new ArrayList<>();
    private Application app;
    private FileDownloader downloader;
    /**
     * Last EXTRA_PROGRESS read from the download notification when a FileDownloader DOWNLOADED
     * broadcast arrives.
     */
    private int progress;

    @BeforeClass
    public static void serve() throws Exception {
        new Random(1).nextBytes(AUDIO);
        // Port 0 lets the system pick a free port; url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths ending in .html get a small HTML page labelled text/html, and every other path
            // gets AUDIO labelled audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            boolean found = !path.startsWith("/missing") && "audio/*".equals(ex.getRequestHeaders().getFirst("Accept"));
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            // /slow and /cut send only the first 8192 bytes here while the declared length is the
            // full body. /cut then closes, leaving a short body; /slow waits and sends the
            // remaining 291808 bytes.
            int head = path.startsWith("/slow") || path.startsWith("/cut") ? 8192 : body.length;
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, head);
            if (path.startsWith("/slow")) {
                out.flush();
                slowStarted.countDown();
                try {
                    // The 5-second timeout keeps the server thread from waiting forever if a test
                    // never releases it.
                    slowRelease.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                out.write(body, head, body.length - head);
            }
            ex.close();
        });
        server.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton gives each test a LocalBroadcastManager bound to its own
        // application, with no receivers from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Storage starts mounted; errorsLeaveNoFileAndUnmountedStorageFetchesNothing later
        // switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.zalsabex.kids.FileDownloader.broadcast.DOWNLOADED");
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE"})
            filter.addAction("com.zalsabex.kids.AudioCache.broadcast." + a);
        // A filter that lacks a category an intent carries does not match that intent, so DEFAULT
        // is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                if (a.contains("FileDownloader")) {
                    progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS);
                } else seen.add(a.substring(a.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startDownloader() {
        // Takes the next service intent the application started; the callers rely on it being
        // meant for FileDownloader.
        Intent intent = shadowOf(app).getNextStartedService();
        // Built only once per test, so a later intent, such as the cancel in the slow test,
        // reaches the same instance that is running the download.
        if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onStartCommand(intent, 0, 1);
    }

    private void finish() {
        // IntentService workers run on loopers whose thread names start with "IntentService[", and
        // idling each one runs its queued work.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().startsWith("IntentService["))
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void c1DownloadStoresServedBytesAndSendsAutoplay() throws Exception {
        String uri = url("/a.mp3");
        // The immutable broadcast PendingIntent for action play is passed as the autoplay intent
        // and is expected to be the first broadcast sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent("com.zalsabex.kids.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
        AudioCacheService service = controller.get();
        startDownloader();
        finish();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        // After the full download the notification progress equals the byte count, 300000.
        assertEquals(AUDIO.length, progress);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A second start with the same DOWNLOAD intent finds the uri cached, adds ALREADY_IN_CACHE
        // to seen and starts no further service.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), seen);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void errorsLeaveNoFileAndUnmountedStorageFetchesNothing() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Each uri fails a different way: HTML content type, a 404 status, and a body cut short of
        // its declared length.
        for (String uri : new String[]{url("/page.html"), url("/missing.mp3"), url("/cut.mp3")}) {
            assertTrue(service.download(uri, false, false, null));
            startDownloader();
            finish();
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), seen);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the request is refused up front, so no downloader is started and
        // the service leaves the foreground.
        assertFalse(service.download(url("/b.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void c2CancelDuringSlowBodyRemovesPartialFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = url("/slow.mp3");
        service.download(uri, false, false, null);
        startDownloader();
        // Waits until the server has sent the first chunk, so the cancel below lands while the
        // body is still being read.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        service.cancelDownload(uri);
        // The cancel request starts another service intent, which goes to the same FileDownloader
        // instance.
        startDownloader();
        // Releasing the rest of the body lets the download thread reach its end, where the partial
        // file must already be gone.
        slowRelease.countDown();
        finish();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void c6DownloadFinishingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = url("/c6.mp3");
        service.switchFile("c6a");
        // Discards the service intent started by switchFile so that startDownloader picks up the
        // downloader's intent.
        shadowOf(app).getNextStartedService();
        service.download(uri, false, true, PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        startDownloader();
        // The active file changes to c6b while the download for c6a is still queued.
        service.switchFile("c6b");
        finish();
        Intent update;
        // Skips started services until one targets AudioCacheUpdater; getComponent throws on a
        // null intent if none is found.
        do update = shadowOf(app).getNextStartedService();
        while (!update.getComponent().getClassName().equals(AudioCacheUpdater.class.getName()));
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        finish();
        // The finished item must be recorded in the c6a map it was requested under, and not in the
        // service's current map.
        AudioCacheMap saved = AudioCacheMap.read(app, "c6a");
        assertTrue(saved.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));
        assertFalse(service.containsItem(uri));
        assertEquals(List.of("DOWNLOADED"), seen);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
