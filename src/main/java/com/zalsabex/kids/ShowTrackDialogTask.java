/*
 * A runnable that closes one dialog on the activity, ends its metadata lookup and opens the tag
 * dialog with the title, artist, album and comment fields blanked. Only the file and the item
 * title come from the item.
 */
package com.zalsabex.kids;

final class ShowTrackDialogTask implements Runnable {

	final Audioplayer_1579616323_8462234793 activity;
	final AudioItem item;

	ShowTrackDialogTask(
		final Audioplayer_1579616323_8462234793 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishMetadataLookup();
		// Here prepareTagDialog runs before the fields are set, the reverse of
		// TrackTagListener.
		activity.prepareTagDialog();
		activity.tagFile = item.file;
		activity.tagTitle = "";
		activity.tagArtist = "";
		activity.tagAlbum = "";
		activity.tagComment = "";
		activity.tagItemTitle = item.title;
		activity.updateTagFields();
		activity.tagDialogPending = true;
		activity.showDialog(2);
	}
}
