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
        // Only the server-error and read-error codes store the message on the player; every other
        // code is dropped without any effect.
        switch (exceptionCode) {
        case TrackDataFetcher.ERROR_STATUS:
        case TrackDataFetcher.ERROR_READ:
            audioplayer.errorMessage = errorMessage;
        }
    }
}
