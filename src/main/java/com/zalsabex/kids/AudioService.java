package com.zalsabex.kids;

/**
 * The playback side as the playlist managers see it. Nothing in this app plays audio yet, so it
 * only keeps the playlist it was last handed.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
