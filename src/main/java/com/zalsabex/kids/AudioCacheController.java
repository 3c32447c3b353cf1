/*
 * Items are addressed by their source URI, while StatusListener reports an item's key with its new
 * status; AudioCacheMap holds one such listener and calls it from setStatus and
 * setPositionAndStatus.
 */
package com.zalsabex.kids;

/**
 * What a bound client can ask of the audio cache about single items.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * Called after the map's lock is released, on whichever thread changed the status.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemPosition(String fromUri, int position);

    void setItemPositionAndState(String fromUri, int position, CacheItem.Status state);

    void setItemState(String fromUri, CacheItem.Status state);

    void setItemFlag(String fromUri, boolean state);

    String getCacheDirectory();

    String getItemName(String fromUri);

    String getItemPath(String fromUri);

    boolean isCached(String fromUri);

    boolean containsItem(String key);

    CacheItem getCacheItem(String key);

    boolean deleteItem(String fromUri);

    void cancelDownload(String fromUri);
}
