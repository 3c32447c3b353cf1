package com.zalsabex.kids;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED), in
 * the foreground: KEY becomes cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered one, else the one on disk, else a new one), which is then saved. Answers SAVED,
 * or ERROR when the file cannot be read or written, with all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.zalsabex.kids.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.zalsabex.kids.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalsabex.kids.extra.KEY");
        String path = intent.getStringExtra("com.zalsabex.kids.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.zalsabex.kids.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
