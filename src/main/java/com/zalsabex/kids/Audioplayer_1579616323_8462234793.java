package com.zalsabex.kids;

import android.content.Intent;

/**
 * Player A: the grid of its manager's playlist; a chosen item's track info is fetched with a
 * TrackDataRequest and shown in dialog 2 by TrackTagListener or ShowTrackDialogTask.
 */
public class Audioplayer_1579616323_8462234793 extends PlayerActivity {
    static final String PLAYLIST_FILE = "playlist_a";

    /** The message of the last failed fetch. */
    String statusMessage;
    String tagFile, tagTitle, tagArtist, tagAlbum, tagComment, tagItemTitle;
    /** Set once the tag fields are filled for dialog 2. */
    boolean tagDialogPending;

    public Audioplayer_1579616323_8462234793() {
        super(PLAYLIST_FILE);
    }

    @Override
    Intent loadIntent(String file) {
        return Audioplayer_1579616323_8462234793_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1579616323_8462234793_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1579616323_8462234793_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579616323_8462234793_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean dialogReady() {
        return tagDialogPending;
    }

    @Override
    void lookUp(AudioItem item) {
        if (!new TrackDataRequest(this, new TrackResultListener(this, item)).run(item.file)) {
            runOnUiThread(new TrackInfoErrorTask(this));
        }
    }

    /** Reads the tags of the fetched data; runs off the main thread. */
    void onTrackDataReceived(AudioItem item, TrackData trackData) {
        readTags(trackData, new TrackTagListener(this, item), new ShowTrackDialogTask(this, item));
    }

    void updateTagFields() {
        showFields(tagItemTitle, tagFile, tagTitle, tagArtist, tagAlbum, tagComment);
    }
}
