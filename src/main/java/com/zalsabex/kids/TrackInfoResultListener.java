package com.zalsabex.kids;

/**
 * Hands the fetched data for one AudioItem back to the player; errors only ever record a message.
 */
final class TrackInfoResultListener implements TrackDataFetcher.ResultListener {

    @SuppressWarnings("hiding")
    final Audioplayer_1579616805_f788c507f9 audioplayer;

    final AudioItem item;

    TrackInfoResultListener(
            final Audioplayer_1579616805_f788c507f9 audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackData(final TrackData trackData) {
        audioplayer.onTrackDataReceived(item, trackData);
    }

    @Override
    public final void onError(final String errorMessage,
            final int exceptionCode) {
        // Only codes -3 and -1 store the message on the player; every other code is dropped
        // without any effect.
        switch (exceptionCode) {
        case -3:
        case -1:
            audioplayer.errorMessage = errorMessage;
        }
    }
}
