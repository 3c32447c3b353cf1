package com.zalsabex.kids;

final class TrackResultListener implements TrackDataRequest.Callback {

	final Audioplayer_1579616323_8462234793 activity;
	final AudioItem item;

	TrackResultListener(
		final Audioplayer_1579616323_8462234793 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(final String message, final int status) {
		// Only the server-error and read-error statuses keep their message on the activity; every
		// other status is dropped.
		if (status == TrackDataFetcher.ERROR_STATUS || status == TrackDataFetcher.ERROR_READ) {
			activity.statusMessage = message;
		}
		return;
	}

	@Override
	public final void onTrackData(final TrackData trackdata) {
		activity.onTrackDataReceived(item, trackdata);
	}
}
