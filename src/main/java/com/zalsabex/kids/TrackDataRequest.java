package com.zalsabex.kids;

import android.content.Context;

/**
 * The TrackDataFetcher fetch under player A's callback names: errors go to onStatus.
 */
class TrackDataRequest implements TrackDataFetcher.ResultListener {
    interface Callback {
        void onStatus(String message, int status);

        void onTrackData(TrackData trackData);
    }

    private final TrackDataFetcher fetcher;
    private final Callback callback;

    TrackDataRequest(Context context, Callback callback) {
        this.fetcher = new TrackDataFetcher(context, this);
        this.callback = callback;
    }

    /** Fetches the file; false after a failure was reported to onStatus. */
    boolean run(String file) {
        return fetcher.fetch(file);
    }

    @Override
    public void onTrackData(TrackData trackData) {
        callback.onTrackData(trackData);
    }

    @Override
    public void onError(String errorMessage, int exceptionCode) {
        callback.onStatus(errorMessage, exceptionCode);
    }
}
