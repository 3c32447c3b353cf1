package com.zalsabex.kids;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by source URI and bounded by size: once full, the
 * least recently used entry is pushed out and, if it is cached, its file is deleted and
 * deleteListener told. Every access goes through the map's lock, since the saver and updater
 * read and write it on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= AudioCacheMap.this.size) return false;
            if (eldest.getValue().cached) deleteFile(eldest.getKey(), eldest.getValue().fileName);
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, String fileName) {
        final String path = path(fileName);
        if (path.length() <= 0) return;
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onComplete(boolean success) {
                if (deleteListener != null) deleteListener.onDeleted(key, path, success);
            }
        }).execute(path);
    }

    /**
     * Returns the entry for the key, created on first use.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.Status status) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Takes over the other map's entries; where both hold a key, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        LinkedHashMap<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    /**
     * statusListener is told of every status set, outside the lock.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    public void setPositionAndStatus(String key, int position, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.position = position;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = (fileName != null) ? fileName : "";
    }

    /**
     * The SHA-1 of the URI in hex, followed by the extension of the URI's last path segment.
     */
    public String generateFileName(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)))
                name.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(key).getLastPathSegment();
        int n = (segment != null) ? segment.lastIndexOf('.') : -1;
        if (n >= 0) name.append(segment.substring(n));
        return name.toString();
    }

    public String getFilePath(String key) {
        return path(getFileName(key));
    }

    private String path(String fileName) {
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.zalsabex.kids/audio_cache").getPath();
    }

    /**
     * Writes the map to the app's private file of that name: one line per entry, least recently
     * used first, holding key, file name, cached flag, status name and position separated by tabs.
     */
    public void write(Context context, String fileName) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.write(e.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t" + item.status.name() + "\t" + item.position + "\n");
                }
            }
        }
    }

    /**
     * Reads a map written by write into a new map of the default size without listeners. Throws
     * FileNotFoundException for a missing file and IOException for a line it cannot read.
     */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) throw new IOException("Bad cache line: " + line);
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                try {
                    item.status = CacheItem.Status.valueOf(fields[3]);
                    item.position = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache line: " + line, e);
                }
                map.items.put(fields[0], item);
            }
        }
        return map;
    }
}
