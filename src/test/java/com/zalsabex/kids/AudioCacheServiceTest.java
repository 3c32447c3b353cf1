/*
 * Robolectric tests for AudioCacheService and AudioCacheMap. Each test gets a fresh local
 * broadcast manager and a bound service, and a receiver records every cache broadcast as a short
 * entry in seen, such as "STATUS_CHANGE k8 QUEUED". Work that the service hands to other services
 * (loading, saving) runs only when follow starts the next started service and drains its loopers.
 * Tests therefore alternate calls on svc with follow to run each step in order. The last two tests
 * use AudioCacheMap directly, for its eviction and its file format.
 */
package com.zalsabex.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key; A prefixes the service's actions (A + "action.") and its
     * broadcasts (A + "broadcast.").
     */
    private static final String X = "com.zalsabex.kids.extra.";
    private static final String A = "com.zalsabex.kids.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalBroadcastManager lbm;
    private final List<String> seen = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String v = i.getStringExtra(X + "FROM_URI"), s = i.getStringExtra(X + "STATUS");
            if (v == null) v = i.getStringExtra(X + "FILENAME");
            if (v == null) v = i.getStringExtra(X + "FILE");
            // Drops A and the ten characters of "broadcast.", so A + "broadcast.SAVED" becomes
            // "SAVED". The value is the first present of FROM_URI, FILENAME and FILE, and any
            // STATUS is appended after another space.
            seen.add(i.getAction().substring(A.length() + 10) + " " + v + (s != null ? " " + s : ""));
        }
    };
    private ServiceController<AudioCacheService> sc;
    private AudioCacheService svc;

    @Before
    public void setUp() {
        // The instance is static: drop the one holding earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        lbm = LocalBroadcastManager.getInstance(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work then runs on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED", "STATUS_CHANGE"})
            filter.addAction(A + "broadcast." + a);
        // The broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter that lists
        // all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(receiver, filter);
        sc = Robolectric.buildService(AudioCacheService.class).create();
        svc = ((LocalBinder<AudioCacheService>) sc.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        sc.destroy();
        lbm.unregisterReceiver(receiver);
    }

    /** Runs the next service the app started, as Android would, and delivers its broadcasts. */
    private Intent follow() throws Exception {
        Intent i = shadowOf(app).getNextStartedService();
        // Fails with a NullPointerException if nothing was started, so each call must follow a
        // step that starts a service; the intent also tells callers which service ran.
        Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
        // IntentService does its work on a worker looper whose thread name starts with
        // "IntentService["; idling the main looper afterwards delivers the broadcasts that this
        // work sent.
        for (Looper l : ShadowLooper.getAllLoopers())
            if (l.getThread().getName().startsWith("IntentService[")) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return i;
    }

    private void start(String action, String extra, String value) {
        sc.withIntent(new Intent(A + "action." + action).putExtra(X + extra, value)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent i) {
        lbm.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads key into the current file c as FileDownloader would answer, and makes its file. */
    private File cachedFile(String key, String c) throws Exception {
        // This starts FileDownloader, which is not run; the test answers for it with the
        // DOWNLOADED broadcast, naming c as the file the item belongs to.
        svc.downloadFile(key);
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        send(new Intent("com.zalsabex.kids.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "FROM_URI", key).putExtra(X + "TO_PATH", svc.getItemPath(key)).putExtra(X + "AUDIO_CACHE_FILENAME", c));
        // Runs the service started in reaction to the download, which shows up in
        // statusChangesAndEviction as a SAVED broadcast for c.
        follow();
        File f = new File(svc.getItemPath(key));
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void saveCacheAndOnlyIfChanged() throws Exception {
        svc.switchFile("c3");
        follow();
        svc.setItemPositionAndState("a", 10, CacheItem.Status.DOWNLOADED);
        svc.setItemFlag("a", true);
        svc.setItemPosition("b", 20);
        svc.setItemState("b", CacheItem.Status.QUEUED);
        // SAVE_CACHE with a FILENAME extra starts AudioCacheSaver, which writes the in-memory
        // items to that file.
        start("SAVE_CACHE", "FILENAME", "c3");
        assertEquals(AudioCacheSaver.class.getName(), follow().getComponent().getClassName());
        assertTrue(seen.contains("SAVED c3"));
        assertTrue(app.getFileStreamPath("c3").exists());
        sc.withIntent(new Intent(A + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        // Nothing has changed since the save, so ONLY_IF_CHANGED starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        svc.setItemState("b", CacheItem.Status.READY);
        // After a change, the same intent, which still has no file name, saves to the current file
        // c3, as the read below shows.
        sc.withIntent(new Intent(A + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        follow();
        assertEquals(CacheItem.Status.READY, AudioCacheMap.read(app, "c3").getStatus("b"));
    }

    @Test
    public void loadOnSwitchAndLoadErrors() throws Exception {
        AudioCacheMap m = new AudioCacheMap(8, null);
        m.setPositionAndStatus("a", 10, CacheItem.Status.DOWNLOADED);
        m.setCached("a", true);
        m.setPosition("b", 20);
        m.write(app, "c4");
        // Switching to an existing file loads it into memory, restoring the items written by m.
        svc.switchFile("c4");
        follow();
        assertTrue(seen.contains("LOADED c4"));
        CacheItem a = svc.getCacheItem("a");
        assertEquals(10, a.position);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertTrue(a.cached);
        assertEquals(20, svc.getCacheItem("b").position);
        try (FileOutputStream out = app.openFileOutput("c4bad", 0)) {
            out.write("not a cache line\n".getBytes());
        }
        // A missing file and a file with an unreadable line each give one ERROR broadcast that
        // names no file; neither sends LOADED, and the exact list shows that switchFile("c4") sent
        // only LOADED.
        start("LOAD_CACHE", "FILENAME", "c4missing");
        follow();
        start("LOAD_CACHE", "FILENAME", "c4bad");
        follow();
        assertEquals(List.of("LOADED c4", "ERROR ", "ERROR "), seen);
    }

    @Test
    public void switchFileAndMergeAndDelete() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPosition("y", 7);
        old.setStatus("x", CacheItem.Status.ERROR);
        old.write(app, "c5old");
        svc.switchFile("c5a");
        follow();
        svc.setItemState("w", CacheItem.Status.READY);
        // Switching away from c5a starts two services, one saving c5a and one loading c5b, so
        // follow runs twice. Afterwards w is in the c5a file but no longer in memory.
        svc.switchFile("c5b");
        follow();
        follow();
        assertTrue(AudioCacheMap.read(app, "c5a").contains("w"));
        assertFalse(svc.containsItem("w"));
        svc.setItemState("x", CacheItem.Status.DOWNLOADED);
        // The merge takes y's position from the file, but x keeps its in-memory DOWNLOADED status
        // over the file's ERROR, and the file is then deleted; a second merge finds no file and
        // starts nothing.
        svc.mergeAndDelete("c5old");
        follow();
        assertEquals(7, svc.getCacheItem("y").position);
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem("x").status);
        assertFalse(app.getFileStreamPath("c5old").exists());
        svc.mergeAndDelete("c5old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteItem() throws Exception {
        svc.switchFile("c7");
        follow();
        File f = cachedFile("k7", "c7");
        // DELETE removes the file and broadcasts DELETED. The later deleteItem returns false and
        // leaves the recreated file alone, which shows the item itself is gone too.
        start("DELETE", "FROM_URI", "k7");
        assertFalse(f.exists());
        assertTrue(seen.contains("DELETED k7"));
        assertTrue(f.createNewFile());
        assertFalse(svc.deleteItem("k7"));
        assertTrue(f.exists());
    }

    @Test
    public void statusChangesAndEviction() throws Exception {
        svc.switchFile("c8");
        follow();
        File f = cachedFile("k8", "c8");
        // One entry per step: the failed load of the missing c8, the item going QUEUED and then
        // DOWNLOADED, the download broadcast, and the save run by follow.
        assertEquals(List.of("ERROR ", "STATUS_CHANGE k8 QUEUED", "STATUS_CHANGE k8 DOWNLOADED", "DOWNLOADED k8", "SAVED c8"), seen);
        // Adding defaultCacheSize() new keys after k8 evicts k8 as the least recently used; its
        // file is deleted, and DELETED is broadcast once the main looper is idled.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) svc.setItemPosition("u" + i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(svc.containsItem("k8"));
        assertFalse(f.exists());
        assertTrue(seen.contains("DELETED k8"));
    }

    @Test
    public void evictsLeastRecentlyUsed() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        AudioCacheMap m = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String path, boolean success) {
                deleted.add(key + " " + success);
            }
        });
        new File(m.getDirectory()).mkdirs();
        for (String k : new String[]{"a", "b"}) {
            m.setFileName(k, k + ".mp3");
            m.setCached(k, true);
            assertTrue(new File(m.getFilePath(k)).createNewFile());
        }
        File b = new File(m.getFilePath("b"));
        // Reading a's status counts as a use, which leaves b the least recently used of the two.
        m.getStatus("a");
        // A third key exceeds capacity 2 and evicts b; the listener reports the deletion, with
        // success true, only after the main looper runs.
        m.setPosition("c", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(new File(m.getFilePath("a")).exists());
        assertFalse(m.contains("b"));
    }

    @Test
    public void fileFormRoundTrip() throws Exception {
        AudioCacheMap full = new AudioCacheMap(8, null);
        full.setFileName("http://h/a.mp3", "a.mp3");
        full.setCached("http://h/a.mp3", true);
        full.setPositionAndStatus("http://h/b.mp3", 5, CacheItem.Status.CANCELLED);
        // Each map, empty and then filled, is written, read back and written again; identical text
        // in r1 and r2 shows that the file form survives a read and write unchanged. The loop ends
        // with r2 holding the full map, which is checked field by field below.
        for (AudioCacheMap m : new AudioCacheMap[]{new AudioCacheMap(8, null), full}) {
            m.write(app, "r1");
            AudioCacheMap.read(app, "r1").write(app, "r2");
            assertEquals(Files.readString(app.getFileStreamPath("r1").toPath()), Files.readString(app.getFileStreamPath("r2").toPath()));
        }
        AudioCacheMap back = AudioCacheMap.read(app, "r2");
        assertTrue(back.isCached("http://h/a.mp3"));
        assertEquals("a.mp3", back.getFileName("http://h/a.mp3"));
        assertEquals(5, back.getItem("http://h/b.mp3").position);
        assertEquals(CacheItem.Status.CANCELLED, back.getStatus("http://h/b.mp3"));
    }
}
