package com.zalsabex.kids;

import android.app.Activity;

// SKELETON: to be filled in.
public class Audioplayer_1579616805_f788c507f9 extends Activity {
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean infoReady;

    static void access$5300(Audioplayer_1579616805_f788c507f9 player) {
    }

    static void access$5500(Audioplayer_1579616805_f788c507f9 player) {
    }

    static void access$5100(Audioplayer_1579616805_f788c507f9 player) {
    }

    static void access$3300(Audioplayer_1579616805_f788c507f9 player, AudioItem item, TrackData trackData) {
    }
}
