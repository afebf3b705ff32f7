/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. Every status change is written to private shared preferences, so the
 * static query methods can read it from any context, even when the service is not running. The
 * static lastPlaylist is the state shared between requests: LOAD and EXPAND replace it, while
 * EXPAND and SAVE read it, so they depend on an earlier LOAD or on setLastPlaylist. A CANCEL
 * request is caught in onStartCommand, which sets volatile flags and cancels the active loader or
 * expander; onHandleIntent checks these flags only after the work returns.
 */
package com.aldetro.mohamedramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554441_PlaylistManager extends IntentService {
  
  /**
   * Ends with a dot, which is kept in the action names and stripped for the preferences file name.
   */
  private static final String ACTION_PREFIX = "com.aldetro.mohamedramadan.Audio554441.PlaylistManager.";
  
  private static final String LOAD_ACTION_PREFIX = ACTION_PREFIX + "action.";
  private static final String ACTION_LOAD = LOAD_ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = LOAD_ACTION_PREFIX + "EXPAND";
  public static final String ACTION_SAVE = LOAD_ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = LOAD_ACTION_PREFIX + "CANCEL";
  
  public static final String PLAYLIST_PREFIX = "com.aldetro.mohamedramadan.";
  public static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_PREFIX + "PlaylistManager.extra.FILENAME";
  public static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String PLAYLIST_EXTRA_FILES_RES_ID = PLAYLIST_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
  public static final String PLAYLIST_EXTRA_TITLES_RES_ID = PLAYLIST_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
  public static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String PLAYLIST_SAVE_AFTER_EXPANDING = PLAYLIST_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_EXTRA_STATUS = PLAYLIST_PREFIX + "PlaylistManager.extra.STATUS";
  private static final String PLAYLIST_EXTRA_PLAYLIST_ID = PLAYLIST_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
  
  private static final String BROADCAST_SUFFIX = "broadcast.";
  public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + BROADCAST_SUFFIX + "PLAYLIST_LOADED";
  public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + BROADCAST_SUFFIX + "PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + BROADCAST_SUFFIX + "PLAYLIST_SAVED";
  private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + BROADCAST_SUFFIX + "PLAYLIST_NOT_LOADED";
  private static final String ERROR_ACTION = ACTION_PREFIX + BROADCAST_SUFFIX + "ERROR";

  /**
   * Drops the final "." of ACTION_PREFIX, so the preferences file is named after the prefix
   * without its trailing dot.
   */
  private static final String PLAYLIST_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String PLAYLIST_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance and carries a playlist from a LOAD request to
   * later EXPAND or SAVE requests.
   */
  private static Playlist lastPlaylist;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
   * hence volatile; once set it stays true for this instance.
   */
  private volatile boolean cancelled;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel whichever operation is in flight.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  /**
   * Mirrors the persisted status; broadcastError and the not-loaded broadcast send this field's
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio554441_PlaylistManager() {
    super("Audio554441_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check, because loadPlaylist only applies positive
   * timeouts.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio554441_PlaylistManager.class);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
    intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. If the
   * loader cancels, the status is left unchanged; a failure without throwing sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long reloadTimeout) {
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      Playlist p = null;
      // Shadows the status field and is used only by the catch paths, which hand it to setStatus.
      PlaylistStatus status;
      
      try {
        // Taken before load, then compared with loader.timestamp: a timestamp of 1000 and a start
        // of 5000 give an elapsed time of 4000, which exceeds a timeout of 3000 and yields STALE
        // with a null result.
        final long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long elapsedTime = startTime - loader.timestamp;
          // A positive timeout rejects playlists saved too long ago or in the future
          if (reloadTimeout > 0 && (elapsedTime < 0 || elapsedTime > reloadTimeout)) {
            setStatus(PlaylistStatus.STALE);
            
            return p;
          }
          // Conversion happens only after the age check, and FRESH is stored before AudioService
          // is notified.
          p = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(p);
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
      } catch(FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
      } catch(IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      
      // Reached only from the two catch blocks; the normal paths return earlier.
      setStatus(status);
      
      return p;
    }
    
    return null;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Uses the same file that saveStatus writes to; a missing key leaves the result at UNKNOWN.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
      // The stored string is the enum name written by saveStatus, which valueOf turns back into
      // the constant.
      status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Lets other classes in the package supply the playlist that EXPAND and SAVE operate on.
   */
  static void setLastPlaylist(Playlist p) {
    lastPlaylist = p;
  }
  
  private void savePlaylist(Playlist p, String filename) {
    // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING.
    if (p != null && filename != null && !"".equals(filename)){
      // Set before the save so isSavingOrExpanding reports it, and so onDestroy leaves this loader
      // alone.
      setStatus(PlaylistStatus.SAVING);
      
      loader = new Playlist.PlaylistLoader(p);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        
        return;
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
    
    // Reached after invalid input or an IOException; a successful save returns earlier.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    // Every status change goes through here, keeping the field and the persisted copy equal.
    this.status = status;
    saveStatus(PLAYLIST_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(PLAYLIST_SAVED_ACTION);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    
    i.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
    
    broadcastManager.sendBroadcast(i);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(ERROR_ACTION);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    
    // Sends the current field, so each caller calls setStatus first to report the failing state.
    i.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
    
    if (filename != null) {
      i.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper w) {
    // These helpers read the persisted status rather than an instance field, so they need no
    // running service.
    return readStatus(w) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper w) {
    PlaylistStatus s = readStatus(w);
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper w) {
    PlaylistStatus s = readStatus(w);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();

    // Created before any intent is handled, since every broadcast path uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader wraps the playlist being written and is not marked cancelled;
    // otherwise a pending or running loader is.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null){
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
        // Stored before the filename is checked, so isLoadingOrExpanding is true for the whole
        // load.
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
        // Without the extra the limit is 86400000 ms, one day; createLoadIntent always passes 0.
        final long reloadTimeout = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist p = loadPlaylist(filename, reloadTimeout);
          
          // Any of the three flags overrides the status loadPlaylist set; an expander left from an
          // earlier EXPAND on this instance also counts.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          
          if (p != null) {
            if (p != null) {
              Intent i = new Intent();
              i.setAction(PLAYLIST_LOADED_ACTION);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Updated before the broadcast so receivers that call getLastPlaylist get the new
              // playlist.
              lastPlaylist = p;
              
              i.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
              i.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, p.id);
              
              broadcastManager.sendBroadcast(i);
            }
          } else {
            Intent i = new Intent();
            i.setAction(PLAYLIST_NOT_LOADED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The status tells receivers whether the load ended as STALE, NOT_FOUND or
            // ERROR_LOADING.
            i.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
            i.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
            
            broadcastManager.sendBroadcast(i);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Without a previous playlist, expansion ends in ERROR_EXPANDING with no playlist id.
        Playlist current = lastPlaylist;
        if (current != null) {
          Playlist expanded = null;
          String playlistId = current.id;
          
          // Each resource id defaults to 0 and names a string array passed to expand.
          int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
          String baseFileName = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
          
          // Only an empty string fails this test; a null filename passes, and savePlaylist then
          // reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(baseFileName) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);
          
          // This check runs before any expansion work starts.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null) {
                String files[] = res.getStringArray(filesResId);
                String titles[] = res.getStringArray(titlesResId);
                String descriptions[] = res.getStringArray(descriptionsResId);
                String trackTypes[] = res.getStringArray(trackTypesResId);
                // Copies the current playlist's metadata so the expanded playlist keeps it.
                expander.description = current.description;
                expander.category = current.category;
                expander.author = current.author;
                expander.artwork = current.artwork;
                
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Cancellation during expand is only noticed after build has returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService receives the playlist as it was before expansion, because lastPlaylist
            // is replaced further down.
            AudioService.onPlaylistExpanded(current);
            if (expanded != null) {
              Intent i = new Intent();
              i.setAction(PLAYLIST_EXPANDED_ACTION);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              
              lastPlaylist = expanded;
              
              i.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, expanded.id);
              
              broadcastManager.sendBroadcast(i);
            }
            // Runs after the EXPANDED broadcast; savePlaylist then moves the status on to SAVING,
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, baseFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
        // Saves whatever lastPlaylist holds; when it is null, ERROR_SAVING is broadcast.
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so cancellation can reach a loader or expander that is busy on the
    // worker thread.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    
    // A CANCEL intent is still queued here, and in onHandleIntent it matches a branch that does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
