package com.zalsabex.kids;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on the IntentService worker
 * thread, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts.
 * Every broadcast carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). A failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.zalsabex.kids.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.zalsabex.kids.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.zalsabex.kids.extra.";

    /**
     * URIs cancelled in onStartCommand. The worker checks it before and during each download; the
     * CANCEL intent itself reaches onHandleIntent after the downloads queued before it and clears
     * its URI there, so a cancel never outlives them.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the main thread, because onHandleIntent takes intents in order
     * and would only reach it after the running download finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) cancelled.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (fromUri == null) return;
        if (ACTION_CANCEL.equals(intent.getAction())) cancelled.remove(fromUri);
        else if (intent.getAction() == null) download(intent, fromUri);
    }

    private void download(Intent request, String fromUri) {
        if (cancelled.remove(fromUri)) {
            send("CANCELLED", request);
            return;
        }
        send("DOWNLOADING", request);

        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        String error = null;
        boolean stopped = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            String type = connection.getContentType();
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

            if (code / 100 != 2) error = "HTTP " + code + " " + connection.getResponseMessage();
            else if (refused != null && refused.contains(type)) error = "Unacceptable MIME type " + type;
            else {
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled.contains(fromUri)) {
                            stopped = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        Intent progress = result("PROGRESS", request);
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
                // HttpURLConnection ends a body cut short by the server without an exception.
                if (!stopped && total >= 0 && done < total) error = "Incomplete download " + done + " of " + total;
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }

        if (stopped || error != null) file.delete();
        if (stopped) {
            cancelled.remove(fromUri);
            send("CANCELLED", request);
        } else if (error != null) {
            Intent intent = result("ERROR", request);
            intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else send("DOWNLOADED", request);
    }

    private static Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }
}
