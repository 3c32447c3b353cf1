/*
 * Holds a playlist's descriptive strings and its ordered audio items, and provides two helpers
 * that produce one. PlaylistLoader moves from PENDING to RUNNING and then to FINISHED, FAILED or
 * CANCELLED, changing state only by compare-and-set so that a CANCELLED written from another
 * thread is never overwritten. Its save writes the JSON shape that load parses, leaving out null
 * fields, which load reads back as null. PlaylistExpander collects items from parallel arrays, and
 * build copies its fields and items into a new Playlist, or returns null once cancel has been
 * called.
 */
package com.zalsabex.kids;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its descriptive fields and its items, in play order.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String comment;
    public String category;
    public String author;
    public String version;
    public String date;
    /**
     * The list itself is never replaced: the loader appends one item per JSON array element in
     * array order, and PlaylistExpander.build fills it with addAll.
     */
    public final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * Reads (no-argument constructor) or writes (constructor with a playlist) a playlist file in
     * the app's private files, as one JSON object holding every field, the items and the time it
     * was written.
     */
    public static class PlaylistLoader {
        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * load makes each of its state transitions through this updater, so once another thread
         * has written CANCELLED, the RUNNING-to-FINISHED and RUNNING-to-FAILED swaps fail and
         * CANCELLED stays.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

        /** Set to CANCELLED from another thread to stop a read in progress. */
        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save, or by a load that parsed the whole file; getPlaylist
         * hides it unless the state is FINISHED.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that cannot be parsed leaves the loader FAILED, a cancel leaves it
         * CANCELLED, with no playlist in either case.
         */
        public void load(Context context, String filename) throws IOException {
            final StringBuilder text = new StringBuilder();
            // The file is opened before the state check. A missing file therefore throws from
            // openFileInput while the state is still PENDING, and a loader that has already run
            // still opens and closes the file before returning.
            final Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8);
            try {
                // Only one load per loader gets past this point; a second call, or one made after
                // a cancel, returns with nothing changed.
                if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) return;
                final char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) != -1; ) {
                    // Checked once per 4096-char chunk, so a cancel takes effect at the next chunk
                    // and parsing is skipped. An IOException from read propagates and leaves the
                    // state RUNNING.
                    if (state == State.CANCELLED) return;
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                final Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.comment = json.optString("comment", null);
                read.category = json.optString("category", null);
                read.author = json.optString("author", null);
                read.version = json.optString("version", null);
                read.date = json.optString("date", null);
                // The descriptive fields simply become null when absent, but a missing items array
                // or a non-object element throws JSONException and ends the load in FAILED.
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    read.items.add(new AudioItem(item.optString("file", null), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                // timestamp is required too; if it is missing, the items parsed so far are
                // discarded along with the local Playlist.
                timestamp = json.getLong("timestamp");
                playlist = read;
                // If the cancel landed during parsing, this swap fails: playlist is already
                // assigned, but the state stays CANCELLED, so getPlaylist still returns null.
                STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
            } catch (final JSONException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
            }
        }

        /** Writes the playlist handed to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            final JSONObject json = new JSONObject();
            final JSONArray items = new JSONArray();
            try {
                // save neither reads nor changes state; it records the write time here as well as
                // in the file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // putOpt leaves out null values, so an unset field is absent from the file and
                // load's optString reads it back as null.
                json.putOpt("id", playlist.id);
                json.putOpt("name", playlist.name);
                json.putOpt("title", playlist.title);
                json.putOpt("description", playlist.description);
                json.putOpt("comment", playlist.comment);
                json.putOpt("category", playlist.category);
                json.putOpt("author", playlist.author);
                json.putOpt("version", playlist.version);
                json.putOpt("date", playlist.date);
                for (final AudioItem item : playlist.items) {
                    items.put(new JSONObject().putOpt("file", item.file).putOpt("title", item.title)
                            .putOpt("description", item.description).putOpt("trackType", item.trackType));
                }
                json.put("items", items);
            } catch (final JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle one exception type;
                // the file has not been opened at this point.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of this name, and the JSON text is complete
            // before the file is opened.
            final Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8);
            try {
                writer.write(json.toString());
            } finally {
                writer.close();
            }
        }

        /** The playlist read by a finished load, or null. */
        public Playlist getPlaylist(Context context) {
            return state == State.FINISHED ? playlist : null;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a new playlist with the given id, name and fields from four parallel arrays, one item
     * per index. cancel() may be called from another thread while expand runs.
     */
    public static class PlaylistExpander {
        public String title, description, comment, category, author, version, date;
        private final String id, name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * expand and cancel may run on different threads; volatile makes the loop in expand see a
         * cancel before its next index.
         */
        private volatile boolean running, finished, cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Precondition: titles, descriptions and trackTypes are at least as long as files, whose
         * length alone bounds the loop. Items are appended to any from an earlier call, so two
         * calls with three files each give six items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            // finished is set even after a cancel, so isPending turns false either way.
            finished = true;
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist build() {
            // A cancel that arrives after expand has finished still makes build return null.
            if (cancelled) return null;
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.comment = comment;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            playlist.date = date;
            // The items are copied into the new playlist's own list, so a later expand does not
            // change a playlist already built.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            // A cancel makes this false at once, even while the loop in expand is still adding its
            // current item.
            return running && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
