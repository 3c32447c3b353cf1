/*
 * Handles one request at a time on the IntentService worker thread, so loads run in the order they
 * were started. Only a read that succeeds reaches AudioCacheService.putCacheMap.
 */
package com.zalsabex.kids;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.putCacheMap. Answers
 * LOADED, FILE_NOT_FOUND or ERROR, each carrying FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.zalsabex.kids.extra.FILENAME");
        // Stays LOADED unless the read throws.
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first;
            // otherwise a missing file would be reported as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // The result becomes the action's last segment, for example "...broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent("com.zalsabex.kids.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalsabex.kids.extra.FILENAME", fileName);
        // Only passed back, defaulting to false, so the receiver can act on what the requester
        // asked.
        broadcast.putExtra("com.zalsabex.kids.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zalsabex.kids.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
