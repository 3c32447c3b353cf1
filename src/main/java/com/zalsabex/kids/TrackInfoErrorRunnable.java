/*
 * Error path of a track-info lookup: it removes the held audioplayer's progress dialog and shows a
 * long toast saying that the track info could not be fetched.
 */
package com.zalsabex.kids;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    @SuppressWarnings("hiding")
    final Audioplayer_1579616805_f788c507f9 audioplayer;

    TrackInfoErrorRunnable(final Audioplayer_1579616805_f788c507f9 audioplayer) {
        this.audioplayer = audioplayer;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        audioplayer.removeDialog(3);

        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
