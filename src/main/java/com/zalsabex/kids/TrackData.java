package com.zalsabex.kids;

import java.io.File;

/**
 * The fetched data of a track: a local file that its tags are read from.
 */
public class TrackData {
    /** The local path of the data. */
    final String path;
    /** Whether the file was downloaded for the lookup (and so is deleted on release). */
    private final boolean downloaded;

    TrackData(String path, boolean downloaded) {
        this.path = path;
        this.downloaded = downloaded;
    }

    /** Deletes the file if it was downloaded for the lookup; a local track is left alone. */
    void release() {
        if (downloaded) {
            new File(path).delete();
        }
    }
}
