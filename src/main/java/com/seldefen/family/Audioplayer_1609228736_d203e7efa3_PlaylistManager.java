/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts and writing every status change to private SharedPreferences so other
 * components can query it with readStatus, isLoading, isSaving and isExpanding. A successfully
 * loaded or expanded playlist is kept in a static field that outlives the service instance and is
 * reachable through getCurrentPlaylist and setCurrentPlaylist. EXPAND works only on that current
 * playlist, so a LOAD or a setCurrentPlaylist call must come first, and its result replaces the
 * current playlist and may then be saved. CANCEL is intercepted in onStartCommand on the main
 * thread, where it flags the running work and cancels the loader or expander.
 */
package com.seldefen.family;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609228736_d203e7efa3_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.seldefen.family.Audioplayer_1609228736_d203e7efa3.PlaylistManager.";

	private static final String EXTRA_KEY_PREFIX = "com.seldefen.family.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX
			+ "extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX
			+ "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX
			+ "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX
			+ "extra.PLAYLIST_ID";

	public static final String BROADCAST_PREFIX = "com.seldefen.family.Audioplayer_1609228736_d203e7efa3.PlaylistManager.broadcast.";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * 24*60*60*1000 = 86,400,000 fits in an int before widening to long, and it applies only when
	 * a LOAD intent carries no max-age extra; createLoadIntent always sends 0, which turns the age
	 * check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1
																				// day

	private static final String STATUS_PREFERENCE_NAME = "com.seldefen.family.Audioplayer_1609228736_d203e7efa3.PlaylistManager";

	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it;
	 * it mirrors the value persisted under STATUS_PREFERENCE_KEY.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and every save, so after a save it holds the writing loader rather
	 * than the reading one.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only from onStartCommand and read on the worker thread after a load and before an
	 * expand; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist survives after the service stops and is shared by every instance.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1609228736_d203e7efa3_PlaylistManager() {
		super("Audioplayer_1609228736_d203e7efa3_PlaylistManager");
	}

	/**
	 * Passing 0 as max age makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1609228736_d203e7efa3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while the playlist is still being saved.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader, which is spared during
		// SAVING.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
	 * work still in progress; the CANCEL intent is still passed on and later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service, which also triggers onDestroy's
				// cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation takes precedence even when a playlist was read; an expander
					// left over from an earlier EXPAND also counts here.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the current playlist, so a failed load
						// leaves any earlier one available to EXPAND.
						currentPlaylist = playlist;
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
						return;
					} else {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(responseIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist there is nothing to expand.
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it, which escapes onHandleIntent.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving may be requested with no name;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypesKeys = res
										.getStringArray(trackTypesResId);
								// Copying the playback state keeps the expanded playlist on the
								// same track, position, shuffle and repeat settings.
								expander.currentTrackIndex = currentPlaylist.currentTrackIndex;
								expander.shuffle = currentPlaylist.shuffle;
								expander.currentPosition = currentPlaylist.currentPosition;
								expander.repeat = currentPlaylist.repeat;
								playlist = expander
										.addTracks(files, titles, descriptions,
												trackTypesKeys).build();
							}
						}
					}
				}
				// Catches a cancel that arrived while addTracks or build was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// Listeners receive PLAYLIST_EXPANDED before any save starts, so a SAVED or
					// ERROR broadcast always follows the expanded one.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which becomes current at
					// setCurrentPlaylist below.
					AudioService.onPlaylistExpanded(playlist);
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(responseIntent);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand.
				return;
			}
		}
	}
	
	/**
	 * Reads only the header first to get savedAt and reads the tracks only when the age passes,
	 * leaving the result in status for the caller. For example, with maxAge 86,400,000 and a file
	 * saved two days ago, age 172,800,000 exceeds it and gives STALE; a negative age also gives
	 * STALE; maxAge 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before readHeader, so the time spent reading does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.savedAt;
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Works without a running service, since it reads only the persisted value; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_PREFERENCE_KEY)) {
				status = PlaylistStatus.valueOf(sp.getString(
						STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Gets the action prefix. You can
	 * get it by calling this method, then append specific action suffixes
	 * defined locally, to form full Intent actions.
	 * @return The action prefix, always ending with a period.
	 */
	public static String getActionPrefix() {
		return Audioplayer_1609228736_d203e7efa3_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1609228736_d203e7efa3_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, an empty or null filename, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast. The writing loader is stored in the field, and the SAVING status stops
	 * onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field and the persisted preference in step on every transition.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_PREFERENCE_KEY, newStatus);
	}
	
	private void broadcastSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				STATUS_PREFERENCE_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a readStatus call made
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

}
