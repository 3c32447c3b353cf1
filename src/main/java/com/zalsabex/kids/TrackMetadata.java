package com.zalsabex.kids;

/**
 * The tags read from a track.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String genre;
}
