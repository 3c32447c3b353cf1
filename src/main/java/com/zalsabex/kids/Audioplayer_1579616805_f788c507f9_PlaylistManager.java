/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. CANCEL takes effect in onStartCommand on the main thread by flagging
 * the running loader or expander. Each step records its progress through setStatus, which keeps it
 * in a field and also persists it to shared preferences so that the static readStatus helpers can
 * query it from other components. Results leave as local broadcasts: a success action carrying the
 * filename or playlist id, or a shared error action carrying the status name. The loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE read, so a successful LOAD or a
 * setCurrentPlaylist call must come first.
 */
package com.zalsabex.kids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1579616805_f788c507f9_PlaylistManager extends IntentService {

    /**
     * The currently loaded or expanded {@link Playlist} instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, so every broadcast depends on onCreate having run; local broadcasts reach
     * only receivers registered in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /** Loader of the currently processed {@link Playlist}. */
    private volatile Playlist.PlaylistLoader loader;

    /** Expander of the currently processed {@link Playlist}. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written by CANCEL on the main thread and read on the worker thread, hence volatile; nothing
     * shown resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError reads this field, so each path calls setStatus before broadcastError so that
     * the error broadcast carries the matching status name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1579616805_f788c507f9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1579616805_f788c507f9_PlaylistManager");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents are handled one at a time on the worker thread; a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Intent outIntent;
            if ("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.action.LOAD".equals(action)) {
                // Load action: start loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra("com.zalsabex.kids.PlaylistManager.extra.FILENAME");

                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.zalsabex.kids.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null filename is also reported, but broadcastError then leaves out the
                // FILENAME extra.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Intents built by loadIntent pass 0 here, which makes loadPlaylist skip the age
                // check entirely.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // This check runs after loading, so a CANCEL that arrives mid-load discards even a
                // successfully loaded playlist instead of publishing it.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) { // Loaded OK.
                    outIntent = new Intent();
                    outIntent.setAction("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is updated before the broadcast, so receivers that call
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = playlist;
                    // Put the name of the file input for Loader.
                    outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.FILENAME", filename);
                    outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                } else { // Loading Error.
                    outIntent = new Intent();
                    outIntent
                            .setAction("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.STATUS", status.name());
                    outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.FILENAME", filename);
                }
                broadcastManager.sendBroadcast(outIntent);
            } else if ("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND has no input playlist of its own; it works from this snapshot of the
                // static field.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = sourcePlaylist;
                // The id is kept separately because playlist becomes null when resources are
                // unavailable, and error broadcasts still need the id.
                String playlistId = playlist.id;

                // All four ids are passed straight to getStringArray; each one defaults to 0 when
                // its extra is missing.
                final int filesResId = intent
                        .getIntExtra("com.zalsabex.kids.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent
                        .getIntExtra("com.zalsabex.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrResId = intent
                        .getIntExtra("com.zalsabex.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent
                        .getIntExtra("com.zalsabex.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.zalsabex.kids.PlaylistManager.extra.FILENAME");

                // Only an empty-string filename turns saving off here; a missing (null) filename
                // lets the flag through, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename)
                        && intent.getBooleanExtra("com.zalsabex.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                String[] files;
                String[] titles;
                String[] descr;
                String[] trackTypes;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The expander is stored in a field so that onStartCommand and onDestroy
                        // can cancel it while expand is running.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);

                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descr = resources.getStringArray(descrResId);
                        trackTypes = resources.getStringArray(
                                trackTypesResId);

                        // Add Playlist-specific data to expander.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.version = playlist.version;
                        expander.date = playlist.date;

                        // The four arrays are read as parallel per-track lists, and build produces
                        // a new playlist that replaces the local variable.
                        playlist = expander
                                .expand(files, titles, descr, trackTypes)
                                .build();
                    }
                }

                // This check runs after expanding, so a cancel during expand wins over its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, and the static field is
                    // replaced only afterwards.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    currentPlaylist = playlist;
                    outIntent = new Intent();
                    outIntent.setAction("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(outIntent);
                    // Save playlist
                    if (saveAfterExpand) {
                        // The save follows the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent
                        .getStringExtra("com.zalsabex.kids.PlaylistManager.extra.FILENAME");

                // SAVE writes whatever the static field holds; a null playlist or a null or empty
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Save a playlist to file.
     * @param playlist The Playlist object to save to file.
     * @param filename The name of the file to save the Playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Both SAVE and EXPAND with saveAfterExpand reach this method, so it validates its own
        // inputs.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The status is set again here because the EXPAND path calls in directly, without passing
        // through the SAVE branch.
        setStatus(PlaylistStatus.SAVING);

        // The saving loader goes into the shared field, but onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            // Error Saving Playlist. Broadcast filename.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the filename that was just written, so receivers know which file now holds the
     * playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Broadcast where this Playlist has been saved.
        Intent outIntent = new Intent();
        outIntent.setAction("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * STATUS is always present, while FILENAME and PLAYLIST_ID are added only when they are
     * non-null, so receivers tell failures apart by STATUS.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            outIntent.putExtra("com.zalsabex.kids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Tries to load a {@link Playlist} from the passed
     * <code>filename</code>.<br />
     * The age of the file will be compared to <code>maxAgeMillis</code>: if the
     * file is newer, it will be loaded directly, if not the status is set to
     * STALE and no Playlist is returned.
     *
     * @param filename
     * @param maxAgeMillis
     * @return
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null for a cancelled, failed, stale, missing or unreadable file; only the fresh
        // case returns a playlist, and it sets FRESH.
        Playlist playlist = null;

        // A new loader replaces any earlier one, so cancellation always targets the latest load or
        // save.
        loader = new Playlist.PlaylistLoader();

        try {
            final long loadTimestamp = System.currentTimeMillis();
            loader.load(this, filename);

            // If Loader has been cancelled or failed, no Playlist is returned.
            if (loader.isCancelled() || loader.isFailed()) {
                playlist = null;
            } else {
                // Loading has ended correctly.
                final long ageMillis = loadTimestamp - loader.timestamp;
                // A maxAgeMillis of zero or less turns the age check off, and a negative age (file
                // stamped in the future) also counts as stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // File too old.
                    setStatus(PlaylistStatus.STALE);
                    // This returns null with STALE set, so the LOAD branch sends
                    // PLAYLIST_NOT_LOADED with STATUS set to STALE.
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears only about playlists that loaded fresh.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give a missing file its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // An unfinished load is flagged as cancelled, but a save is left to finish unless it is
        // already underway when the status reads SAVING.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the value that setStatus persisted, and gives UNKNOWN if none was written; valueOf
     * throws on a stored name that the enum lacks.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Passes a max age of 0, so loads started this way never end as STALE.
     */
    static Intent loadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.action.LOAD", null, context, Audioplayer_1579616805_f788c507f9_PlaylistManager.class);
        intent.putExtra("com.zalsabex.kids.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalsabex.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status, so they work from components that hold no reference
     * to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with an earlier intent; the CANCEL intent is
        // still handed to super and later reaches the empty branch.
        if (intent != null && "com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            // If we are processing a Loader, stop it.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            // If we are processing an Expander, stop it.
            if (expander != null) {
                expander.cancel();
            }

            // This asks the service to stop, and onDestroy then repeats the loader and expander
            // cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** @param currentPlaylist the currentPlaylist to set */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1579616805_f788c507f9_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The field serves broadcastError inside this instance, and the preference serves readStatus
     * callers elsewhere.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * All action and broadcast strings above begin with this prefix followed by "action." or
     * "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager.";
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.zalsabex.kids.Audioplayer_1579616805_f788c507f9.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, which here is the worker
                // thread for every call inside onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
