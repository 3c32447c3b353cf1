/*
 * Runs playlist load, expand and save requests as a background intent service and reports each
 * outcome through local broadcasts. Requests queue on one worker thread through onHandleIntent,
 * while a cancel request is acted on at once in onStartCommand on the main thread, so the cancel
 * flag, loader, expander and status are volatile. Each step records its status through setStatus,
 * both in the instance and in private shared preferences, so the static query methods can read it
 * without a service instance. The last loaded or expanded playlist is kept in a static field
 * shared with other callers, and expand and save requests work on whatever that field holds.
 */
package com.zalsabex.kids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalsabex.kids.Playlist.PlaylistExpander;
import com.zalsabex.kids.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579616323_8462234793_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances. A successful load or expand replaces it, as does
	 * setCurrentPlaylist, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist = null;	
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Holds the last value given to setStatus. broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy reads it so that a running save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and by each save, so a cancel or onDestroy acts on whichever of the
	 * two ran last.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Only a cancel request sets this, and nothing in this class clears it, so every later load or
	 * expand on the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	private static final String INTENT_PREFIX = "com.zalsabex.kids.Audioplayer_1579616323_8462234793.PlaylistManager.";
	private static final String ACTION_PREFIX = INTENT_PREFIX + "action.";
	private static final String BROADCAST_PREFIX = INTENT_PREFIX + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.zalsabex.kids.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.zalsabex.kids.Audioplayer_1579616323_8462234793.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audioplayer_1579616323_8462234793_PlaylistManager() {
		super("Audioplayer_1579616323_8462234793_PlaylistManager");
	}

	/**
	 * Returns the prefix shared by both the action names and the broadcast names, not the action
	 * prefix alone.
	 */
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while a load intent without
	 * this extra falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent load_intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579616323_8462234793_PlaylistManager.class);
		load_intent.putExtra(EXTRA_FILENAME, filename);
		load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load_intent;
	}

	
	public static void setCurrentPlaylist(
		final Playlist playlist) {
		currentPlaylist = playlist;
		return;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// cancel unfinished work when the service is destroyed; a running save is left alone

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, so its loader keeps running, but a pending or
		// running expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {

			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while onHandleIntent is still busy on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		
		}
		// The cancel intent is still queued here, and when onHandleIntent reaches it there is no
		// work left to do.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
if (intent != null) {
	
	final String action = intent.getAction();
	//---------------------------------------------------//
	// load playlist
	//--------------------------------------------------//
	
				if (ACTION_LOAD.equals(action)) {					
					setStatus(PlaylistStatus.LOADING); // also stores the status in the preferences
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Without the extra the max age is one day, while createLoadIntent sends 0,
					// which turns the age check off.
					final long max_age_millisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
							(long)24*60*60*1000); // 1 day
					// A null or empty filename skips loading and is reported as ERROR_LOADING, and
					// the broadcast carries no filename extra when the name is null.
					if (filename != null && !"".equals(filename)) {
						final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
												
						// report the result only if nothing was cancelled
						if (!cancelled && (loader == null || !loader.isCancelled())
								&& (expander == null || !expander.isCancelled() )  ) {

							// A null playlist means the file was stale, not found or unreadable,
							// so the status sent is STALE, NOT_FOUND or ERROR_LOADING. It is still
							// LOADING when the loader reports a failure without throwing.
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers calling
								// getCurrentPlaylist already see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);									
								broadcastManager.sendBroadcast(broadcast);
								
							} else {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(EXTRA_STATUS, status.name());
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				//--------------------------------------------------------------------------//
				// expand the current playlist from resource arrays and keep it in memory
				//--------------------------------------------------------------------------//
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING); // also stores the status in the preferences
					// Expands whatever playlist the last load, expand or setCurrentPlaylist left
					// behind. With none, the request ends as ERROR_EXPANDING and the broadcast
					// carries neither extra.
					final Playlist old_playlist = currentPlaylist;
					if (old_playlist != null) {
						final String old_playlist_id = old_playlist.id;

						
						Playlist new_playlist = null;

						final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

						final String filename = intent.getStringExtra(EXTRA_FILENAME);

						// A save follows only when the filename is not empty and the extra is
						// true. A null filename still reads the extra, and savePlaylist then
						// reports ERROR_SAVING.
						final boolean save_after_expanding = "".equals(filename) ? false
									: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false);


						// A cancel that arrived before this point ends the request before any
						// expander is built, and the broadcast reports the old playlist's id.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, old_playlist.id);
							return;

					} else {
							
							final Resources res = getResources();
							// Without resources new_playlist stays null, and the request ends as
							// ERROR_EXPANDING.
							if (res != null) {
								// Assigned to the field before expanding so that a cancel from
								// onStartCommand or onDestroy can stop it while it runs. The
								// playlist metadata is copied from the old playlist.
								expander = new PlaylistExpander(old_playlist.id, old_playlist.name);
								final String[] files = res.getStringArray(files_res_id);
								final String[] titles_res = res.getStringArray(titles_res_id);
								final String[] desc_res = res.getStringArray(desc_res_id);
								final String[] track_types_res = res.getStringArray(track_types_res_id);

								
								expander.title = old_playlist.title;
								expander.description = old_playlist.description;
								expander.comment = old_playlist.comment;
								expander.category = old_playlist.category; 
								new_playlist = expander.expand(files, titles_res, desc_res, track_types_res).build();
							}
						}

									
						
						// Checked before the result, so an expansion cancelled midway is reported
						// as cancelled whatever expand returned.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, old_playlist_id);

						} else if (new_playlist != null) {
							// EXPANDED is stored before the broadcast, and any save runs
							// afterwards, so listeners get the expanded broadcast before the saved
							// or error one.
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist being replaced, before
							// currentPlaylist changes.
							AudioService.onPlaylistExpanded(old_playlist);

							// notify listeners of the expanded playlist
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = new_playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									new_playlist.id);

							broadcastManager.sendBroadcast(broadcast);

							
							
							if (save_after_expanding) {
								savePlaylist(new_playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, old_playlist_id);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					//saving a playlist
				} else if (ACTION_SAVE.equals(action)) {
					// Saves currentPlaylist as it stands now. If there is none, or the filename is
					// null or empty, savePlaylist reports ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					final Playlist old_playlist;
					old_playlist = currentPlaylist;					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(old_playlist, filename);
				} else if (ACTION_CANCEL.equals(action)) {

					// cancelling is handled in onStartCommand
					
				}
		}
	}

	private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
		/*
		 * returns null if the playlist could not be loaded, was cancelled or is stale
		 */
		Playlist validated_playlist = null;
		// Stored in the field before loading so that a cancel can mark it CANCELLED while load
		// runs.
		loader = new PlaylistLoader();
		try {
			
			// Taken before the load, so the age is measured up to the start of loading and leaves
			// out the load's own duration.
			final long load_start = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled or failed load returns null without changing the status, which stays
			// LOADING.
			if (!loader.isCancelled()) {
				if (!loader.isFailed()) {
					final long age_millisecs = load_start - loader.timestamp;						
					// The age runs from the saved timestamp to the load start. With the one-day
					// default of 86,400,000 ms, a file stamped two hours earlier has an age of
					// 7,200,000 and is FRESH. A timestamp after the start gives a negative age and
					// is STALE, and a max age of 0 accepts any age.
					if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						validated_playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// pass the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(	validated_playlist);
					}
				}
			}
		} catch (final FileNotFoundException e) {
			// This catch must come before the IOException catch, which would otherwise also catch
			// a missing file, so NOT_FOUND stays separate from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return validated_playlist;
	}

	private void savePlaylist(final Playlist new_playlist, String filename) {
		// Only a non-null playlist with a non-empty filename is saved. Anything else, or an
		// IOException, falls through to ERROR_SAVING and an error broadcast.
		if (new_playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy and a cancel see this save, and onDestroy
			// leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(new_playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save away from the error path below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status stored in preferences, so any component with a context can call it, and it
	 * still shows the last step after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(
		final ContextWrapper context_wrapper) {
		final PlaylistStatus status = getStatus(context_wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
		final ContextWrapper context_wrapper) {
		final PlaylistStatus status = getStatus(context_wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(
		final ContextWrapper context_wrapper) {
		return (getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. A stored string must be the name of a
	 * PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(
		final ContextWrapper context_wrapper) {
		PlaylistStatus return_status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context_wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				final String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				return_status = PlaylistStatus.valueOf(status);
			}
		}
		return return_status;
	}

	private void setStatus(
		final PlaylistStatus s) {
		// The field serves this instance's broadcasts, and the preference serves the static
		// queries.
		status = s;
		saveStatus(PREF_STATUS, s);
		return;
	}

	private void broadcastError(final String filename, final String old_playlist_id) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is at this moment, so callers must set the failing status before
		// calling.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (old_playlist_id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, old_playlist_id);
		}
		broadcastManager.sendBroadcast(broadcast);
		return;
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
		return;
	}

	private void saveStatus(
		final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new status before the next
				// step or broadcast.
				prefs_editor.commit();
			}
		}
		return;
	}

}
