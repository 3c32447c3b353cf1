package com.zalsabex.kids;

// SKELETON: to be filled in.
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void merge(AudioCacheMap other) {
    }

    public boolean contains(String key) {
        return false;
    }

    public boolean isCached(String key) {
        return false;
    }

    public void setCached(String key, boolean cached) {
    }

    public CacheItem.Status getStatus(String key) {
        return CacheItem.Status.READY;
    }

    public void setStatus(String key, CacheItem.Status status) {
    }

    public void setPosition(String key, int position) {
    }

    public void setPositionAndStatus(String key, int position, CacheItem.Status status) {
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    public String getFileName(String key) {
        return "";
    }

    public void setFileName(String key, String fileName) {
    }

    public String generateFileName(String key) {
        return "";
    }

    public String getFilePath(String key) {
        return "";
    }

    public String getDirectory() {
        return "";
    }
}
