package com.zalsabex.kids;

/**
 * One track of a playlist: where its audio is (an http(s) URL or a local path), its title, its
 * description and its track type.
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
