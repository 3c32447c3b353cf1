/*
 * A runnable that closes one dialog on the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.zalsabex.kids;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audioplayer_1579616323_8462234793 activity;

	TrackInfoErrorTask(final Audioplayer_1579616323_8462234793 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
