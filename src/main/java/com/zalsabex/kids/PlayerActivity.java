package com.zalsabex.kids;

import static com.zalsabex.kids.Audioplayer_1579616323_8462234793_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID;
import static com.zalsabex.kids.Audioplayer_1579616323_8462234793_PlaylistManager.EXTRA_FILES_RES_ID;
import static com.zalsabex.kids.Audioplayer_1579616323_8462234793_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING;
import static com.zalsabex.kids.Audioplayer_1579616323_8462234793_PlaylistManager.EXTRA_TITLES_RES_ID;
import static com.zalsabex.kids.Audioplayer_1579616323_8462234793_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/**
 * What both players share: a grid of the current playlist's titles, filled from the playlist
 * manager's LOAD (or, when no playlist file loads, its EXPAND of the bundled arrays), and the
 * track info lookup behind a chosen item: progress dialog 3, then dialog 2 with the fields the
 * player's listeners fill.
 */
abstract class PlayerActivity extends Activity {
    /** The default number of grid columns, widened on tablets by ColumnGridLayoutManager. */
    static final int COLUMNS = 3;

    /** The file, in app storage, that the player's playlist is loaded from and saved to. */
    final String playlistFile;

    private RecyclerView grid;

    /** What dialog 2 shows. */
    private CharSequence dialogText;

    /** The data of the running lookup, released when the lookup ends. */
    private volatile TrackData trackData;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(new Playlist());
                // Both managers read the same extra names.
                startService(managerIntent("EXPAND")
                        .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                show(currentPlaylist());
            }
        }
    };

    PlayerActivity(String playlistFile) {
        this.playlistFile = playlistFile;
    }

    /** The manager's load intent for the given file. */
    abstract Intent loadIntent(String file);

    /** The manager's action prefix (getActionPrefix). */
    abstract String managerPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Whether the fields of dialog 2 are filled in. */
    abstract boolean dialogReady();

    /** Fetches the item's track data; runs off the main thread. */
    abstract void lookUp(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        setContentView(grid);

        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(managerPrefix() + "broadcast." + name);
        }
        // The managers' broadcasts carry CATEGORY_DEFAULT, which the filter must name to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        if (currentPlaylist() == null) {
            startService(loadIntent(playlistFile));
        } else {
            show(currentPlaylist());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** The manager's intent for the given action (EXPAND, SAVE) on the player's file. */
    Intent managerIntent(String action) {
        return new Intent(loadIntent(playlistFile)).setAction(managerPrefix() + "action." + action);
    }

    private void show(Playlist playlist) {
        grid.setAdapter(new TitleAdapter(playlist.items));
    }

    /** Shows dialog 3 and looks up the item's track info off the main thread. */
    void chooseItem(final AudioItem item) {
        showDialog(3);
        new Thread() {
            @Override
            public void run() {
                lookUp(item);
            }
        }.start();
    }

    /**
     * Reads the tags of the fetched data and tells the listener on the main thread, or runs
     * noTrack there when the data holds no readable track. Runs off the main thread.
     */
    void readTags(TrackData data, final MetadataListener listener, Runnable noTrack) {
        trackData = data;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(data.path);
            final TrackMetadata metadata = new TrackMetadata();
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMetadata(metadata);
                }
            });
        } catch (RuntimeException e) {
            runOnUiThread(noTrack);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }

    /** Ends the lookup: releases its fetched data. */
    void finishMetadataLookup() {
        final TrackData data = trackData;
        trackData = null;
        if (data != null) {
            data.release();
        }
    }

    /** Has dialog 2 built afresh when it is next shown. */
    void prepareTagDialog() {
        removeDialog(2);
    }

    /** Puts the given fields, those that are set, into what dialog 2 shows, one a line. */
    void showFields(String... fields) {
        final StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        dialogText = text;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2 && dialogReady()) {
            return new AlertDialog.Builder(this).setMessage(dialogText).create();
        }
        return null;
    }

    /** One title per playlist item; a click chooses the item. */
    private final class TitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> items;

        TitleAdapter(List<AudioItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseItem(item);
                }
            });
        }
    }
}
