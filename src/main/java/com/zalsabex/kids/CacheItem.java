package com.zalsabex.kids;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether the file is in the cache, the
 * download status and the playback position.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
