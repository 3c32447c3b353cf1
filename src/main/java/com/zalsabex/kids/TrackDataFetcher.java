package com.zalsabex.kids;

// SKELETON: to be filled in.
class TrackDataFetcher {
    interface ResultListener {
        void onTrackData(TrackData trackData);

        void onError(String errorMessage, int exceptionCode);
    }
}
