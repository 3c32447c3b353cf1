package com.zalsabex.kids;

import android.app.Activity;

// SKELETON: to be filled in.
public class Audioplayer_1579616323_8462234793 extends Activity {
    String statusMessage;
    String tagFile, tagTitle, tagArtist, tagAlbum, tagComment, tagItemTitle;
    boolean tagDialogPending;

    void onTrackDataReceived(AudioItem item, TrackData trackData) {
    }

    void finishMetadataLookup() {
    }

    void updateTagFields() {
    }

    void prepareTagDialog() {
    }
}
