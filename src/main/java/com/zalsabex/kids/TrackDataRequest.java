package com.zalsabex.kids;

// SKELETON: to be filled in.
class TrackDataRequest {
    interface Callback {
        void onStatus(String message, int status);

        void onTrackData(TrackData trackData);
    }
}
