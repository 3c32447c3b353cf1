/*
 * A metadata callback that fills the activity's tag fields from the item and the metadata, then
 * opens the tag dialog. Title, artist and album are blanked when the metadata is null.
 */
package com.zalsabex.kids;

final class TrackTagListener implements MetadataListener {

	final Audioplayer_1579616323_8462234793 activity;
	final AudioItem item;

	TrackTagListener(
		final Audioplayer_1579616323_8462234793 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.finishMetadataLookup();
		activity.tagFile = item.file;
		if (metadata != null) {
			activity.tagTitle = metadata.title;
			activity.tagArtist = metadata.artist;
			activity.tagAlbum = metadata.album;
		}
		else {
			activity.tagTitle = "";
			activity.tagArtist = "";
			activity.tagAlbum = "";
		}
		// The comment is cleared whether or not metadata arrived, since only title, artist and
		// album are taken from it.
		activity.tagComment = "";
		activity.tagItemTitle = item.title;
		activity.updateTagFields();
		activity.tagDialogPending = true;
		activity.prepareTagDialog();
		activity.showDialog(2);
	}
}
