package com.zalsabex.kids;

/**
 * Told, on the main thread, of the tags read from a track.
 */
interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
