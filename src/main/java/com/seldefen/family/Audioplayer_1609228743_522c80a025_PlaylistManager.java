/*
 * Runs as a background service that loads, expands and saves playlists one request at a time on a
 * worker thread, and reports each outcome through local broadcasts. Every status change is stored
 * in a field and also written to shared preferences, so the static helpers can answer "is it
 * loading or saving" without a service instance. A static current playlist holds the last one
 * loaded, expanded or set from outside. EXPAND and SAVE both act on that playlist, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL request is caught in onStartCommand on the main
 * thread and sets flags that the worker checks after a load or an expansion.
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

// ############################################################################
// ----------------------------------------------------------------------------
public class Audioplayer_1609228743_522c80a025_PlaylistManager extends IntentService 
{
  // ##########################################################################
  // Constants
  // ##########################################################################
  
  public static final String  ACTION_PREFIX = 
    "com.seldefen.family.Audioplayer_1609228743_522c80a025.PlaylistManager.";
  
  /**
   * Request actions read by onHandleIntent; CANCEL is acted on in onStartCommand instead.
   */
  public static final String  ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  public static final String  ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String  ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  public static final String  ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  /**
   * Result actions sent only through LocalBroadcastManager, so only receivers registered in this
   * app's process get them; each one carries CATEGORY_DEFAULT.
   */
  public static final String  BROADCAST_PLAYLIST_NOT_LOADED = 
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  
  public static final String  BROADCAST_PLAYLIST_LOADED = 
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  
  public static final String  BROADCAST_PLAYLIST_EXPANDED = 
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  
  public static final String  BROADCAST_PLAYLIST_SAVED = 
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  
  public static final String  BROADCAST_ERROR = 
    ACTION_PREFIX + "broadcast.ERROR";
    
  /**
   * EXTRA_FILENAME is used both as a request input and as a field in result broadcasts.
   */
  public static final String  EXTRA_FILENAME  = "com.seldefen.family.PlaylistManager.extra.FILENAME";

  public static final String  EXTRA_PLAYLIST_ID = 
    "com.seldefen.family.PlaylistManager.extra.PLAYLIST_ID";
  
  public static final String  EXTRA_STATUS = 
    "com.seldefen.family.PlaylistManager.extra.STATUS";
  
  /**
   * A value of 0 or below turns the staleness check off; leaving the extra out gives the 24-hour
   * default in onHandleIntent.
   */
  public static final String  EXTRA_MAX_AGE_MILLISECS = 
    "com.seldefen.family.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * Ids of string-array resources for EXPAND; each defaults to 0 when absent, so callers must
   * supply all four.
   */
  public static final String  EXTRA_FILES_RES_ID = 
    "com.seldefen.family.PlaylistManager.extra.FILES_RES_ID";
  
  public static final String  EXTRA_TITLES_RES_ID = 
    "com.seldefen.family.PlaylistManager.extra.TITLES_RES_ID";
  
  public static final String  EXTRA_DESCRIPTIONS_RES_ID = 
    "com.seldefen.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  public static final String  EXTRA_TRACK_TYPES_RES_ID = 
    "com.seldefen.family.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  public static final String  EXTRA_SAVE_AFTER_EXPANDING = 
    "com.seldefen.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  
  /**
   * The action prefix without its trailing dot, so it ends in "PlaylistManager".
   */
  public static final String  PREFS_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  /**
   * Key under which the status enum's name is stored.
   */
  public static final String  PREFS_STATUS = "STATUS";
  
  
  // ##########################################################################
  // Public static methods
  // ##########################################################################
  
  static Intent createLoadIntent(Context context, 
                                 String filename)
  {
    // An explicit intent aimed at this service, with max age 0 so loadPlaylist skips the age check
    // and accepts a file of any save time.
    Intent intent = new Intent(ACTION_LOAD, null,
        context, Audioplayer_1609228743_522c80a025_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  
  // --------------------------------------------------------------------------
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  
  /**
   * Null until a load, an expansion or setCurrentPlaylist stores a playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  
  /**
   * Reads the persisted status because callers of this static method have no service instance; it
   * stays UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus  status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = 
      context.getSharedPreferences(Audioplayer_1609228743_522c80a025_PlaylistManager.PREFS_FILE_NAME, 
                                   Context.MODE_PRIVATE);
    
    if (prefs != null && prefs.contains(Audioplayer_1609228743_522c80a025_PlaylistManager.PREFS_STATUS))
      status = 
        PlaylistStatus.valueOf(
          prefs.getString(Audioplayer_1609228743_522c80a025_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    
    return status;
  }
  
  
  static boolean isExpanding(ContextWrapper context)
  {
    return PlaylistStatus.EXPANDING == getStatus(context);
  }

  
  /**
   * EXPANDING counts as loading here, and in isSaving below it also counts as saving, because an
   * expansion can end in a save.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus  status = getStatus(context);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus  status = getStatus(context);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  /**
   * Supplies the playlist that later EXPAND and SAVE requests work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  
  // ##########################################################################
  // Private static data
  // ##########################################################################

  private static Playlist currentPlaylist = null;
  
  
  // ##########################################################################
  // Private data
  // ##########################################################################

  volatile private PlaylistStatus               status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand on the main thread and onHandleIntent on the worker thread
   * both read and write these.
   */
  volatile private Playlist.PlaylistLoader    playlistLoader = null;
  volatile private Playlist.PlaylistExpander  playlistExpander = null;
  /**
   * Set only by CANCEL; nothing in this class sets it back to false, so it stays set for the rest
   * of this service instance.
   */
  volatile private boolean                      cancelled = false;

  /**
   * Assigned in onCreate, which must run before any broadcast helper is called.
   */
  private LocalBroadcastManager broadcastManager;


  // ##########################################################################
  // Constructors
  // ##########################################################################
  
  public Audioplayer_1609228743_522c80a025_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent.
    super("Audioplayer_1609228743_522c80a025_PlaylistManager");
  }

  
  // ##########################################################################
  // Private methods
  // ##########################################################################
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent  intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers of one error action tell cancellation, bad input and I/O
    // failure apart.
    intent.putExtra(EXTRA_STATUS, status.name());

    // Filename and playlist id are added only when known.
    if (filename != null)
    	intent.putExtra(EXTRA_FILENAME, filename);
    
    if (playlistId != null)
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    
    broadcastManager.sendBroadcast(intent);
  }

  
  // --------------------------------------------------------------------------
  private void broadcastPlaylistSaved(String filename)
  {
  	Intent  intent = new Intent();
  	intent.setAction(BROADCAST_PLAYLIST_SAVED);
  	intent.addCategory(Intent.CATEGORY_DEFAULT);
  	intent.putExtra(EXTRA_FILENAME, filename);
  	broadcastManager.sendBroadcast(intent);
  }

  
  // --------------------------------------------------------------------------
  private Playlist loadPlaylist(String filename,
                                long   maxAgeMillisecs)
  {
    Playlist  result = null;
    
    // Kept in a field, not a local, so onStartCommand and onDestroy can reach it to cancel.
    playlistLoader = new Playlist.PlaylistLoader();
    
    try
    {
      // Taken before the header is read, so the time spent reading does not add to the file's age.
      long currentTimeMillis = System.currentTimeMillis();
      playlistLoader.readHeader(this, filename);
      
      // This returns null with status ERROR_LOADING. The caller then broadcasts NOT_LOADED, unless
      // the cancel check fires first.
      if(playlistLoader.isCancelled() || playlistLoader.isFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return result;
      }
      
      if (maxAgeMillisecs > 0L)
      {
        // A non-zero value for maxAgeMillisecs means we need to check if the
        // file we loaded is stale (otherwise we don't care).
        
        long  timeSinceSaved = currentTimeMillis - playlistLoader.savedAt;
        
        // Example: saved 25 hours ago with max 86400000 gives 90000000 > 86400000, so STALE; a
        // savedAt later than now gives a negative age and is also STALE.
        if (timeSinceSaved < 0L || timeSinceSaved > maxAgeMillisecs)
        {
          // The save time lies in the future or the file is too old. 
          setStatus(PlaylistStatus.STALE);
          return result;
        }
      }
      
      // If we get this far, then we really want to load something.
      result = playlistLoader.readPlaylist(this);
      // Reached only when readPlaylist did not throw; AudioService hears of the playlist before
      // the LOADED broadcast goes out.
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(result);
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to give
      // NOT_FOUND instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return result;
  }

  
  // --------------------------------------------------------------------------
  private void putStatusPref(String status, PlaylistStatus statusValue)
  {
    // commit() writes synchronously, so the stored status is already in place when the following
    // broadcast goes out and getStatus readers see it.
    SharedPreferences prefs = 
      this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    
     if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null)
      {
        editor.putString(status, statusValue.name());
        editor.commit();
      }
    }
  }

  
  // --------------------------------------------------------------------------
  private void savePlaylist(Playlist playlist,
  		                      String filename)
  {
    // An empty filename is treated the same as a missing one.
    if (playlist ==  null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    // Stored in the shared field so onDestroy can see a save is under way; it skips cancelling
    // while the status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(playlist);

    try
    {
      playlistLoader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
    	broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  
  
  // --------------------------------------------------------------------------
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field feeds broadcast extras and the onDestroy check, while the preference feeds the
    // static getters, so both must change together.
    status = newStatus;
    putStatusPref(PREFS_STATUS, newStatus);
  }

  
  // ##########################################################################
  // Overrides
  // ##########################################################################

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  // --------------------------------------------------------------------------
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; a pending or running load is cancelled through its
    // cancel mode, and the expander is cancelled in every status.
    if (PlaylistStatus.SAVING != status)
    {
      if (playlistLoader != null)
      {
        if (playlistLoader.isPending() ||
            playlistLoader.isRunning())
        {
          playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
      }
    }
    
    if (playlistExpander != null)
    {
      if (playlistExpander.isPending() ||
          playlistExpander.isRunning())
      {
        playlistExpander.cancel();      
      }
    }
  
    super.onDestroy();
  }

  
  // --------------------------------------------------------------------------
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent can arrive and is ignored.
    if (intent == null)
      return;
    
    final String action = intent.getAction();
    
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before validation, so a bad filename goes LOADING then ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to 24 hours
      long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      Playlist  playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Checked after loading, so a cancel overrides even a playlist that loaded: it is dropped
      // and not made current.
      if (cancelled                                     || 
          (playlistLoader != null && playlistLoader.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      if (playlist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before the broadcast so receivers that call getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
      }
      else
      {
        Intent  broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
        return;
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      boolean saveAfterExpanding = false;

      // Works on the shared current playlist; when there is none, the request ends as
      // ERROR_EXPANDING with neither filename nor id.
      Playlist  playlistToExpand = currentPlaylist;
      if (playlistToExpand != null)
      {
        String playlistId  = playlistToExpand.id;
        int    filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int    trackTypesResId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String saveAfterExpandingTo = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, so saving can be requested with no target;
        // savePlaylist then ends in ERROR_SAVING.
        if (!"".equals(saveAfterExpandingTo))
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist  expandedPlaylist = null;

        // A cancel that arrived before this point stops the expansion before any resources are
        // read.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        }
        else
        {
          if (playlistToExpand != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              playlistExpander =
                new Playlist.PlaylistExpander(
                    playlistToExpand.id,
                    playlistToExpand.title);

              if (playlistExpander != null)
              {
                String[]  files = res.getStringArray(filesResId);
                String[]  titles = res.getStringArray(titlesResId);
                String[]  descriptions = res.getStringArray(descriptionsResId);
                String[]  trackTypes = res.getStringArray(trackTypesResId);

                // The new playlist takes these fields from the source playlist; id and title were
                // passed to the constructor.
                playlistExpander.author = playlistToExpand.author;
                playlistExpander.artwork = playlistToExpand.artwork;
                playlistExpander.description = playlistToExpand.description;
                playlistExpander.genre = playlistToExpand.genre;

                expandedPlaylist =
                  playlistExpander.
                    addTracks(files, titles, descriptions, trackTypes).
                      build();
              }
            }
          }
        }

        // A cancelled expander is reported as CANCELLED_EXPANDING even if build() returned a
        // playlist; a null result without cancellation is ERROR_EXPANDING.
        if ((playlistExpander != null && playlistExpander.isCancelled()) ||
              expandedPlaylist == null)
        {
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }

        setStatus(PlaylistStatus.EXPANDED);
        // This passes the expanded playlist. currentPlaylist is switched to it just below, before
        // its broadcast.
        AudioService.onPlaylistExpanded(expandedPlaylist);

        Intent  broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = expandedPlaylist;

        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcast);

        // The save runs on this worker thread after the EXPANDED broadcast, moving the status on
        // to SAVING and then SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, saveAfterExpandingTo);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
    	// savePlaylist sets SAVING again itself; with no current playlist it ends in ERROR_SAVING.
    	setStatus(PlaylistStatus.SAVING);
    	savePlaylist(currentPlaylist,
    			         intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand()
    }
  }

  
  // --------------------------------------------------------------------------
  @Override
  public int onStartCommand(Intent intent, 
      int    flags,
      int    startId)
  {
    // Runs on the main thread as soon as the intent arrives, not after it is queued, so a CANCEL
    // can reach a load or expansion still running on the worker thread.
    if (intent != null)
    {
      String  action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (playlistLoader != null)
          playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

        if (playlistExpander != null)
          playlistExpander.cancel();

        // The service is asked to stop, yet the super call below still queues this CANCEL intent,
        // and onHandleIntent does nothing with it.
        this.stopSelf();
      }
    }

    // The superclass queues the intent for onHandleIntent and returns IntentService's restart
    // mode.
    return super.onStartCommand(intent, flags, startId);
  }

  // --------------------------------------------------------------------------
}
// ############################################################################
