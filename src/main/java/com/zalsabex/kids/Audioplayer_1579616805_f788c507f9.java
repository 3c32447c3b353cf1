package com.zalsabex.kids;

import android.content.Intent;

/**
 * Player B: the grid of its manager's playlist; a chosen item's track info is fetched with a
 * TrackDataFetcher and shown in dialog 2 by TrackMetadataListener or TrackInfoReadyRunnable.
 */
public class Audioplayer_1579616805_f788c507f9 extends PlayerActivity {
    static final String PLAYLIST_FILE = "playlist_b";

    /** The message of the last failed fetch. */
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /** Set once the info fields are filled for dialog 2. */
    boolean infoReady;

    public Audioplayer_1579616805_f788c507f9() {
        super(PLAYLIST_FILE);
    }

    @Override
    Intent loadIntent(String file) {
        return Audioplayer_1579616805_f788c507f9_PlaylistManager.loadIntent(this, file);
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1579616805_f788c507f9_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1579616805_f788c507f9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579616805_f788c507f9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean dialogReady() {
        return infoReady;
    }

    @Override
    void lookUp(AudioItem item) {
        if (!new TrackDataFetcher(this, new TrackInfoResultListener(this, item)).fetch(item.file)) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        }
    }

    /** Puts the info fields into what dialog 2 shows. */
    void updateInfoFields() {
        showFields(infoTitle, infoDescription, infoArtist, infoAlbum, infoGenre, infoComment);
    }

    /** Reads the tags of the fetched data; runs off the main thread. */
    void onTrackDataReceived(AudioItem item, TrackData trackData) {
        readTags(trackData, new TrackMetadataListener(this, item), new TrackInfoReadyRunnable(this, item));
    }
}
