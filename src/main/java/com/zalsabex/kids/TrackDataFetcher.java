package com.zalsabex.kids;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's file into data its tags can be read from: an http(s) URL is downloaded into
 * the cache directory, a local path is taken as it is. Runs on the calling thread.
 */
class TrackDataFetcher {
    /** The server answered an error status. */
    static final int ERROR_STATUS = -3;
    /** The file could not be read. */
    static final int ERROR_READ = -1;

    interface ResultListener {
        void onTrackData(TrackData trackData);

        void onError(String errorMessage, int exceptionCode);
    }

    private final Context context;
    private final ResultListener listener;

    TrackDataFetcher(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Hands the listener the data of the file, or calls its onError with a negative code and
     * returns false.
     */
    boolean fetch(String file) {
        if (!file.startsWith("http:") && !file.startsWith("https:")) {
            if (!new File(file).canRead()) {
                listener.onError("Cannot read " + file, ERROR_READ);
                return false;
            }
            listener.onTrackData(new TrackData(file, false));
            return true;
        }
        final File target = new File(context.getCacheDir(), "track_data");
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
            try {
                if (connection.getResponseCode() >= 400) {
                    listener.onError(file + ": " + connection.getResponseCode() + " "
                            + connection.getResponseMessage(), ERROR_STATUS);
                    return false;
                }
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(target);
                try {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(file + ": " + e, ERROR_READ);
            return false;
        }
        listener.onTrackData(new TrackData(target.getPath(), true));
        return true;
    }
}
