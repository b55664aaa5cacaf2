/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. Clients send LOAD, EXPAND, SAVE or CANCEL actions named from the NAME
 * prefix, and onHandleIntent dispatches on the action. The loader and expander it creates are kept
 * in volatile fields so that onStartCommand and onDestroy, on the main thread, can cancel them.
 * The current playlist lives in a static field shared with the static accessors. Each setStatus
 * call writes the status to SharedPreferences, which the static status queries read back. EXPAND
 * and SAVE act on whatever playlist a prior load, expansion or setCurrentPlaylist left current.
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

public class Audioplayer_1609228743_87fb52ad4c_PlaylistManager extends IntentService {
    /**
     * NAME prefixes every action and broadcast name and is also the SharedPreferences file name;
     * intent extras use their own fixed prefix instead.
     */
    private static final String NAME = "com.example.family.Audioplayer_1609228743_87fb52ad4c.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance; the loaded and expanded broadcasts and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL action and never cleared here, so once set it holds for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so no broadcast helper may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1609228743_87fb52ad4c_PlaylistManager()
    {
        super("Audioplayer_1609228743_87fb52ad4c_PlaylistManager");
        // Only the in-memory value is reset; nothing is persisted here, so getStatus still returns
        // whatever an earlier run last stored.
        status = PlaylistStatus.UNKNOWN;
    }

	public static String getActionPrefix() {
		return NAME + ".";
	}

	/**
	 * Sends the current in-memory status, so callers must call setStatus before this; the filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NAME + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null)
        {
            broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NAME + ".broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before the broadcast goes out, so receivers that call
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;

        broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NAME + ".broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NAME + ".broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NAME + ".broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.family.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so the stored value is in place before this worker step
        // goes on to broadcast.
        persistStatus(STATUS_KEY, newStatus);
    }
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when no status key has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return  status;
    }
    /**
     * These three busy checks read the persisted status rather than the in-memory field, so any
     * component with a ContextWrapper can query them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(NAME + ".action.LOAD", null, context, Audioplayer_1609228743_87fb52ad4c_PlaylistManager.class);
        intent.putExtra("com.example.family.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so the saved playlist
        // is read whatever its age; a LOAD intent without this extra defaults to one day.
        intent.putExtra("com.example.family.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent processes queued
        // intents one at a time, and a cancel queued behind a running load would only be seen
        // after that load had finished.
        if ((intent != null) && (NAME + ".action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The intent is still handed to the superclass and queued, where the CANCEL branch of
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override 
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so that a write in progress is not
        // cancelled; a running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((NAME + ".action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.family.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day, used when the intent carries no maximum age.
                long maxAgeMillis = intent.getLongExtra("com.example.family.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if ((filename != null) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns and wins over a result: a
                    // playlist that was read is dropped, and CANCELLED_LOADING is broadcast as an
                    // error.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                    // created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((NAME + ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources r = null;
                // With no current playlist, every step below is skipped and the result is
                // ERROR_EXPANDING with a null playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpand = false;
                String filename = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four ids name string-array resources that are passed to addTracks in the
                    // order files, titles, descriptions, track types; each defaults to 0 when
                    // absent.
                    int filesResId = intent.getIntExtra("com.example.family.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.family.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.family.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.example.family.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpand = (!("".equals(filename))) && intent.getBooleanExtra("com.example.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        r = getResources();
                        if (r != null) {
                            // The expander is stored in the field before the tracks are added, so
                            // a CANCEL arriving meanwhile can reach it; the playlist's metadata is
                            // copied onto it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel seen after the build discards any result and reports
                // CANCELLED_EXPANDING instead of EXPANDED.
                if ((playlist != null) && (expander != null) && expander.isCancelled()) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current
                        // through the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpand) {
                            // Saving runs inside the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((NAME + ".action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.example.family.PlaylistManager.extra.FILENAME");
                // Saves the current playlist; if none is current, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((NAME + ".action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Loads the playlist with the specified filename
     *
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        // Kept in the field so that a cancel from the main thread can reach it while the header or
        // playlist is being read.
        loader = new Playlist.PlaylistLoader();
        Playlist cachedPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before reading, and savedAt comes from the header read next.
                long now = System.currentTimeMillis();
                loader.readHeader(this, playlistFilename);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    long delta = now - loader.savedAt;
                    // A positive maximum age marks older playlists as stale
                    if ((maxAgeMillis > 0) && ((delta < 0) || (delta > maxAgeMillis))) {
                        cachedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        cachedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the loaded broadcast
                        // makes it current.
                        AudioService.onPlaylistLoaded(cachedPlaylist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of a general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return  cachedPlaylist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails with ERROR_SAVING before the loader
        // field is touched.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist for writing; onDestroy leaves
        // it running because the status is now SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast goes out only after write returns without an IOException.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
