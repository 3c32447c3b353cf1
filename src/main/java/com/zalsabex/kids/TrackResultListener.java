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
		// Only statuses -3 and -1 keep their message on the activity; every other status is
		// dropped.
		if (status == -3 || status == -1) {
			activity.statusMessage = message;
		}
		return;
	}

	@Override
	public final void onTrackData(final TrackData trackdata) {
		activity.onTrackDataReceived(item, trackdata);
	}
}
