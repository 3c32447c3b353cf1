/*
 * Metadata callback for a track-info lookup. It dismisses the progress dialog, fills the
 * audioplayer's info fields from the item plus any returned artist, album and genre, marks the
 * info ready, and shows the info dialog.
 */
package com.zalsabex.kids;

final class TrackMetadataListener implements MetadataListener {

    @SuppressWarnings("hiding")
    final Audioplayer_1579616805_f788c507f9 audioplayer;

    final AudioItem item;

    TrackMetadataListener(
            final Audioplayer_1579616805_f788c507f9 audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
        audioplayer.removeDialog(3);

        audioplayer.finishMetadataLookup();
        audioplayer.infoTitle = item.title;

        // A null result still opens the dialog; the metadata fields are simply blanked, so values
        // from an earlier track do not show.
        if (trackMetadata != null) {
            audioplayer.infoArtist = trackMetadata.artist;
            audioplayer.infoAlbum = trackMetadata.album;
            audioplayer.infoGenre = trackMetadata.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;

        audioplayer.updateInfoFields();
        audioplayer.infoReady = true;
        // Here the tag dialog is prepared after the fields are updated, just before the dialog is
        // shown.
        audioplayer.prepareTagDialog();
        audioplayer.showDialog(2);
    }
}
