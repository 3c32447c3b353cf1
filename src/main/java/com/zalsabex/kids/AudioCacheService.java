/*
 * Keeps an in-memory map of downloaded audio items for one named cache file and keeps it in step
 * with separate downloader, loader, saver and updater services. Requests arrive as start commands
 * or as direct calls through the bound AudioCacheController interface; results come back as local
 * broadcasts, which the inner receivers turn into map updates and re-broadcast under this
 * service's own actions. The static registry cacheMaps passes maps between this service and the
 * loader and saver by file name, while savingFileName and loadingFileName stop a second job on the
 * same file. A foreground notification stays up while downloads are pending; when the last one
 * ends, the map is saved if it changed and the notification is removed.
 */
package com.zalsabex.kids;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheController method below delegates to `cache`. Once onDestroy has set `cache` to
 * null, they return empty or false defaults.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file whose map is held in `cache`; empty until a file is chosen. It is
     * compared with the AUDIO_CACHE_FILENAME extra to tell whether a downloader broadcast belongs
     * to this map.
     */
    private String currentFileName = "";
    /**
     * Each holds the name of a file with a loader or saver job in flight, or "" for none.
     * startLoader and startSaver refuse to start a second job for the same name, and the matching
     * receiver clears the field when that job's outcome broadcast arrives.
     */
    private String loadingFileName, savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every incoming and outgoing broadcast of this service goes through it, so
     * those broadcasts stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * A file to load once the current save finishes. Each outcome branch of the saver receiver
     * starts it and resets it to "".
     */
    private String pendingFileName = "";
    /**
     * Millisecond timestamps compared by isCacheChanged. lastUpdateTime moves on every item status
     * change and on every applied load or merge. lastSavedTime moves only when a SAVED broadcast
     * for savingFileName arrives.
     */
    private long lastSavedTime, lastUpdateTime;
    /**
     * Static and created lazily, so it outlives any one service instance and is shared by all code
     * in the process. It is keyed by cache file name; startSaver stores the map here and hands the
     * saver only the name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * When non-null, cacheListener forwards each item status change to it after the broadcast has
     * been sent.
     */
    private AudioCacheController.StatusListener listener = null;

    /**
     * URIs of downloads this service has started or seen begin and that have not finished yet.
     * Every removal sets the field back to null once the set is empty, so readers must check for
     * null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per startForegroundNotification call. Each finished, cancelled or failed
     * pending download decrements it, as does a download request answered without starting one.
     * On reaching zero the cache is saved and the foreground notification is removed. It is
     * clamped so it never goes below 0.
     */
    private int foregroundCount;

    /**
     * Attached to every map this service adopts, so deletions the map performs are reported as
     * DELETED or, on failure, as ERROR with a readable message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileName, String path, boolean success) {
            if (success) AudioCacheService.this.broadcastDeleted(fileName, path);
            else
                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction, before onCreate. cacheListener is not attached yet; onCreate attaches
     * it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Every status change stamps lastUpdateTime, which makes isCacheChanged true, so the next
     * saveCurrentCache writes the map out. The change is then broadcast as STATUS_CHANGE.
     */
    private AudioCacheController.StatusListener cacheListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.listener != null) AudioCacheService.this.listener.onStatusChanged(key, status);
        }
    };

    /**
     * Handles FileDownloader broadcasts. One applies to this service when its AUDIO_CACHE_FILENAME
     * matches currentFileName or when its URI is already a key in the current map; all others are
     * ignored, apart from the updater hand-off for DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.zalsabex.kids.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentFileName into each request, so this is true for downloads
            // started while the same file was current, even if the map has since dropped the URI.
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFileName);

            if ("com.zalsabex.kids.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalsabex.kids.extra.FROM_URI");
                // A download that the downloader reports as begun is marked DOWNLOADING and added
                // to pendingDownloads. The set ignores repeats, so a URI already added by
                // download() is not counted twice. The event is then re-broadcast under this
                // service's action.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.zalsabex.kids.extra.TO_PATH");

                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.zalsabex.kids.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalsabex.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalsabex.kids.extra.TO_PATH");
                        AudioCacheService.this.cache.setCached(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent from the original request comes back through the
                        // downloader's extras. A cancelled PendingIntent is skipped without any
                        // report.
                        if (intent.getBooleanExtra("com.zalsabex.kids.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.zalsabex.kids.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, because removing first would make
                        // isPending false and the foreground count would never be given back.
                        boolean isPending = isCurrentFile || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast before the foreground count is checked, so
                        // listeners hear of the file before any save that reaching zero may start.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Only downloads counted when they started give back a count. At zero the
                        // map is saved and the foreground notification removed; clamping keeps the
                        // counter from going negative.
                        if (isPending) {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the URI is present in the current map, so such a
                    // download is applied both here and in its own cache file.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.zalsabex.kids.extra.TO_PATH");
                        // All three values must be non-empty, otherwise the hand-off is skipped
                        // and the other cache file does not record the download.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            // The original extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT travel on. The explicit puts then add KEY and PATH,
                            // which the updater's result broadcasts hand back.
                            Intent updateIntent = new Intent("com.zalsabex.kids.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.zalsabex.kids.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.zalsabex.kids.extra.KEY", fromUri);
                            updateIntent.putExtra("com.zalsabex.kids.extra.PATH", path);

                            // On API 26 and above ContextCompat uses startForegroundService; on
                            // older versions it uses startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

                // Each action branch returns after handling, so later action checks are skipped.
                // The DOWNLOADING branch has no return, but the remaining checks compare against
                // other actions and cannot match.
                return;
            }

            if ("com.zalsabex.kids.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalsabex.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.zalsabex.kids.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalsabex.kids.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.zalsabex.kids.extra.TO_PATH");
                    // Only the last path segment is shown, for example "/data/cache/track.mp3"
                    // gives "track.mp3". A backslash is tried only when the path has no forward
                    // slash.
                    if (fileName == null) {
                        fileName = "";
                    } else {
                        int n = fileName.lastIndexOf('/');
                        if (n < 0) n = fileName.lastIndexOf('\\');
                        if (n >= 0) fileName = fileName.substring(n + 1);
                    }

                    // This reuses the one shared builder, so progress set here also shows on the
                    // next notification that download() builds. Byte counts are cast to int for
                    // setProgress.
                    Notification n = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being added.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                }

                return;
            }

            // A cancelled download is marked CANCELLED and gives back its pending entry and
            // foreground count, but no event is re-broadcast for it.
            if ("com.zalsabex.kids.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalsabex.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.zalsabex.kids.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalsabex.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.zalsabex.kids.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // The downloader's message goes into the FILE extra, the key
                        // broadcastError uses, instead of ERROR_MESSAGE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.zalsabex.kids.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.zalsabex.kids.extra.FILE", message);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else AudioCacheService.this.broadcastError();

                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only outcomes for savingFileName count; others are ignored. Each outcome clears
     * savingFileName, so the same file can be saved again, and then starts any load deferred in
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalsabex.kids.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Stamping lastSavedTime after lastUpdateTime makes isCacheChanged false until
                    // the next status change.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.zalsabex.kids.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

                return;
            }

            if ("com.zalsabex.kids.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. A normal load adopts the file as current. A
     * MERGE_AND_DELETE load folds another file's map into the current one and then deletes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalsabex.kids.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalsabex.kids.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Stays false when the loaded name is current or no map is registered for
                        // it; in that case no LOADED is broadcast and nothing changes.
                        boolean updated = false;

                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                            // The loaded data is read from the static registry under the loaded
                            // file's name, not from the intent.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                updated = true;

                                map.deleteListener = AudioCacheService.this.deleteCallback;
                                map.statusListener = AudioCacheService.this.cacheListener;
                                // merge is called on the loaded map with the current map as
                                // argument, and the loaded map then becomes `cache` and is
                                // registered under currentFileName. From then on the other file's
                                // items live under the current file's name.
                                if (map != AudioCacheService.this.cache && AudioCacheService.this.cache != null) map.merge(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = map;
                                putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs as a FileDeleteTask, and its
                                // outcome is ignored.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // The "notfound_" preference stops mergeAndDelete from loading
                                // this file again.
                                saveNotFound(AudioCacheService.this, fileName);

                                // The other file's name no longer refers to anything, so its
                                // registry entry is dropped; the map itself stays registered under
                                // currentFileName.
                                if (cacheMaps != null) cacheMaps.remove(fileName);
                            }
                        }

                        // Stamping lastUpdateTime marks the merged map as changed, so the next
                        // saveCurrentCache persists it.
                        if (updated) {
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {
                        // A LOADED broadcast for a file that is no longer current is ignored.
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // Merging with the map already held carries over items gathered before
                            // the load finished. If no map is registered, setCurrentFile calls
                            // startLoader, which returns at once because loadingFileName still
                            // holds this name until it is cleared below.
                            AudioCacheService.this.setCurrentFile(fileName, true);
                            if (fileName.equals(AudioCacheService.this.pendingFileName)) AudioCacheService.this.pendingFileName = "";

                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("com.zalsabex.kids.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }

                return;
            }

            // In merge mode a missing file is recorded as not found so later mergeAndDelete calls
            // skip it. Otherwise it counts as a failed load only when it matches loadingFileName.
            if ("com.zalsabex.kids.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalsabex.kids.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) saveNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }

                return;
            }

            if ("com.zalsabex.kids.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalsabex.kids.extra.MERGE_AND_DELETE", false);
                // Merge-mode load errors are dropped with no broadcast and no "notfound_" record,
                // so a later mergeAndDelete tries the file again.
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads in cache files other than
     * the current one, as handed off by FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalsabex.kids.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalsabex.kids.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zalsabex.kids.extra.PATH");

                    if (intent.getBooleanExtra("com.zalsabex.kids.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.zalsabex.kids.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. The pending entry and foreground count
                    // are settled only when the key is still pending, for example when the
                    // downloader's DOWNLOADED branch did not already remove it.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else AudioCacheService.this.broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.zalsabex.kids.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zalsabex.kids.extra.KEY");
                // Cancelled or failed updates are not re-broadcast. They only give back the
                // pending entry and foreground count, and only for a key that is still pending.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }

            if ("com.zalsabex.kids.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalsabex.kids.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Every call adds one to the count, even while already in the foreground; startForeground
     * under the same id replaces the shown notification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back the count of a startForegroundNotification call that started no download; at
     * zero the cache is saved and the notification removed, as when a download ends.
     */
    private void stopForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
        // does not accept null values.
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (map != null) cacheMaps.put(fileName, map);
        else cacheMaps.remove(fileName);
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name, before the registry exists, or when nothing is
        // stored under the name.
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder that wraps this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance means the notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // VISIBILITY_SECRET keeps the download notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map. This covers a null or EMPTY map and
        // attaches cacheListener, which the initializer does not.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        cache.statusListener = cacheListener;

        // The null checks make each registration happen once per instance; onDestroy unregisters
        // the receivers and nulls the fields.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsabex.kids.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalsabex.kids.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalsabex.kids.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalsabex.kids.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalsabex.kids.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsabex.kids.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalsabex.kids.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalsabex.kids.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsabex.kids.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalsabex.kids.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalsabex.kids.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalsabex.kids.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsabex.kids.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalsabex.kids.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalsabex.kids.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing here; starting the service is
        // enough for onCreate to register the receivers.
        String action = intent.getAction();
        if (action.equals("com.zalsabex.kids.AudioCache.action.START")) {

        } else if (action.equals("com.zalsabex.kids.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
            // With no FILENAME extra the current file is used. If neither is set, startSaver
            // returns without saving.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.zalsabex.kids.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
            // happened after the last SAVED broadcast.
            if (!onlyIfChanged || isCacheChanged()) saveCache(fileName);
        } else if (action.equals("com.zalsabex.kids.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
            // Falls back to currentFileName the same way as SAVE_CACHE. startLoader ignores an
            // empty name or a file already loading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
            startLoader(fileName);
        } else if (action.equals("com.zalsabex.kids.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.zalsabex.kids.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zalsabex.kids.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalsabex.kids.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalsabex.kids.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.zalsabex.kids.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not reported to the sender; outcomes reach
            // listeners only as broadcasts.
            download(fromUri, overwrite, autoplay, playIntent);
        } else if (action.equals("com.zalsabex.kids.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.zalsabex.kids.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast reaches this instance while it tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saveCurrentCache registers the map in cacheMaps under currentFileName before it starts
        // the saver, so setting `cache` to null below drops only this instance's reference.
        saveCurrentCache();

        if (cache != null) {
            // The map can stay in the static registry after this instance is gone, so its
            // listeners are detached to stop it calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void saveCurrentCache() {
        // Nothing is written unless the map changed since the last SAVED broadcast. With an empty
        // currentFileName, startSaver returns at once.
        if (isCacheChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    private boolean isCacheChanged() {
        // For example, a status change at 5000 ms after a save at 4000 ms gives true; a SAVED
        // broadcast at 6000 ms makes it false again.
        return lastUpdateTime > lastSavedTime;
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        // A second save of a file whose save is still in flight is dropped instead of queued; a
        // save of a different name replaces savingFileName.
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName)) return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The map must be registered before the saver starts, because the intent carries only the
        // file name.
        putCacheMap(fileName, map);
        saveIntent.putExtra("com.zalsabex.kids.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Switching to the same file does nothing. With a file already current, its map is stored and
     * saved, and the new file is then adopted without merging. With no file chosen yet, the new
     * file is adopted with merging, so items gathered before any file was chosen carry over.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() <= 0) return;
        if (cache != null) {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                putCacheMap(currentFileName, cache);
                saveCache(currentFileName);
            } else {
                setCurrentFile(fileName, true);
                return;
            }
        }
        setCurrentFile(fileName, false);
    }

    /**
     * Asks the loader for another cache file in merge mode; the result is handled by
     * AudioCacheLoaderReceiver's MERGE_AND_DELETE branches. Files recorded as not found and the
     * current file are skipped. loadingFileName is not set, so this does not block or clear a
     * normal load.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) return;

        boolean notFound = false;

        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + fileName, false);
        }

        if (!notFound && !fileName.equals(currentFileName)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.zalsabex.kids.extra.FILENAME", fileName);
            loadIntent.putExtra("com.zalsabex.kids.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Same as download with no overwrite, no autoplay and no play intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Records in private preferences that a cache file is gone, under the key "notfound_" plus the
     * name. apply() writes the value asynchronously.
     */
    private static void saveNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * An empty name or a file already loading is ignored. loadingFileName is set before the loader
     * starts, so the outcome broadcast can be matched against it.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.zalsabex.kids.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loadIntent);

        // A load started directly also satisfies a deferred request for the same file.
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * If the registry has no map for the file, a fresh map is adopted and the loader is started to
     * fill it. Otherwise the registered map is adopted, with its listeners pointed at this service
     * and, when merge is true, the previous map merged into it. Either way currentFileName is
     * updated last.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = cacheListener;
            putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = cacheListener;
            if (merge && cache != null && map != cache) map.merge(cache);
            cache = map;
        }
        currentFileName = fileName;
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, which sends an empty FILE and no ERROR_MESSAGE, this carries a
     * readable message and the item key.
     */
    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.zalsabex.kids.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADING and DOWNLOADED when a request finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalsabex.kids.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalsabex.kids.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalsabex.kids.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalsabex.kids.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers need CacheItem.Status.valueOf to read it
     * back.
     */
    private void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.zalsabex.kids.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalsabex.kids.extra.STATUS", status.name());
        intent.putExtra("com.zalsabex.kids.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then shared, so settings such as progress persist between the
        // notifications built from it.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        // ArraySet keeps each URI once, so adding the same URI from download() and from the
        // DOWNLOADING broadcast leaves a single entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // Safe to call with a null URI or while the set is null; both give false.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns true when a download is pending, started, or found already on disk. It returns false
     * for a missing map or URI, or for unwritable storage.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A repeat request for a pending URI returns before the count is raised, so it neither
        // starts a second download nor holds the notification longer.
        if (isPending(fromUri)) return true;

        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count is raised before any check, so each early return below must call
        // stopForegroundNotification to give it back.
        startForegroundNotification(n);

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            stopForegroundNotification();
            return false;
        }

        // When overwrite is false and the item is flagged as cached but its file is gone, the code
        // falls through and downloads again.
        if (!overwrite && cache.isCached(fromUri)) {
            String path = cache.getFilePath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                stopForegroundNotification();
                return true;
            }
        }

        if (!StorageUtils.isStorageWritable()) {
            stopForegroundNotification();
            return false;
        }

        // QUEUED goes through cacheListener, so it is broadcast and stamps lastUpdateTime.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        new File(cache.getDirectory()).mkdirs();

        // The name is generated and stored first; getFilePath then builds the full target path
        // from it.
        String path = cache.generateFileName(fromUri);
        cache.setFileName(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.zalsabex.kids.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalsabex.kids.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.zalsabex.kids.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.zalsabex.kids.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.zalsabex.kids.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.zalsabex.kids.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) intent.putExtra("com.zalsabex.kids.extra.AUTOPLAY_INTENT", playIntent);

        // The downloader always receives OVERWRITE as false; the caller's overwrite flag only
        // decides whether the on-disk check above is skipped.
        intent.putExtra("com.zalsabex.kids.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.zalsabex.kids.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Marked pending only after the downloader has been started; from here every finish,
        // cancel or error broadcast for this URI gives back one count.
        addPendingDownload(fromUri);

        return true;
    }

    @Override
    public final void setItemPosition(String fromUri, int position) {
        if (cache != null) cache.setPosition(fromUri, position);
    }

    @Override
    public final void setItemPositionAndState(String fromUri, int position, CacheItem.Status state) {
        if (cache != null) cache.setPositionAndStatus(fromUri, position, state);
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.Status state) {
        if (cache != null) cache.setStatus(fromUri, state);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean state) {
        if (cache != null) cache.setCached(fromUri, state);
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public final String getItemName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String getItemPath(String fromUri) {
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    @Override
    public final boolean containsItem(String key) {
        return (cache != null) ? cache.contains(key) : false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean deleteItem(String fromUri) {
        // Returns true whenever the item is flagged as cached, even if its path is empty or the
        // deletion has not finished. The final result comes only as a DELETED or ERROR broadcast.
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !StorageUtils.isStorageWritable()) return false;

        if (cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Deletion runs as a FileDeleteTask, and the flags are cleared only after it
                    // succeeds.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });

                    task.execute(path);
                } else {
                    // The file is already gone, so the flags are cleared at once, with no DELETED
                    // broadcast.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
        // then clears the pending entry and gives back the foreground count.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;

        CacheItem.Status status = cache.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.zalsabex.kids.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.zalsabex.kids.extra.FROM_URI", fromUri);
            intent.putExtra("com.zalsabex.kids.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.zalsabex.kids.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }
}
