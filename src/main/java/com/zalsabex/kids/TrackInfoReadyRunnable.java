/*
 * Fallback path of a track-info lookup that uses only the AudioItem. It clears the lookup, fills
 * the info fields from the item's title and description, marks the info ready and shows the info
 * dialog.
 */
package com.zalsabex.kids;

final class TrackInfoReadyRunnable implements Runnable {

    @SuppressWarnings("hiding")
    final Audioplayer_1579616805_f788c507f9 audioplayer;

    final AudioItem item;

    TrackInfoReadyRunnable(
            final Audioplayer_1579616805_f788c507f9 audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
        audioplayer.removeDialog(3);

        audioplayer.finishMetadataLookup();
        audioplayer.prepareTagDialog();
        audioplayer.infoTitle = item.title;
        // The AudioItem carries no artist, album, genre or comment, so these fields are blanked
        // rather than left holding values from an earlier track.
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;

        audioplayer.updateInfoFields();
        // infoReady is set after the fields are updated, so a reader that checks the flag sees
        // complete data.
        audioplayer.infoReady = true;
        audioplayer.showDialog(2);
    }
}
