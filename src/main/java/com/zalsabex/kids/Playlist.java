package com.zalsabex.kids;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be filled in.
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
    public final List<AudioItem> items = new ArrayList<AudioItem>();

    public static class PlaylistLoader {
        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile State state = State.PENDING;
        public long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
        }

        public void save(Context context, String filename) throws IOException {
        }

        public Playlist getPlaylist(Context context) {
            return null;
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

    public static class PlaylistExpander {
        public String title, description, comment, category, author, version, date;

        public PlaylistExpander(String id, String name) {
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist build() {
            return null;
        }

        public void cancel() {
        }

        public boolean isPending() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }
    }
}
