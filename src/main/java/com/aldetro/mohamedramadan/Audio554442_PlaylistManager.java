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

public class Audio554442_PlaylistManager extends IntentService {
   /**
    * Commands and broadcasts share this prefix, so getActionPrefix covers both. Extras use a
    * different prefix.
    */
   private static final String ACTION_PREFIX      = "com.aldetro.mohamedramadan.Audio554442.PlaylistManager." ;
   private static final String ACTION_LOAD        = ACTION_PREFIX + "action.LOAD"      ;
   private static final String ACTION_SAVE        = ACTION_PREFIX + "action.SAVE"      ;
   private static final String ACTION_EXPAND      = ACTION_PREFIX + "action.EXPAND"    ;
   private static final String ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL"    ;

   private static final String EXTRA_PREFIX             = "com.aldetro.mohamedramadan.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME"               ;
   private static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS"                 ;
   private static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "FILES_RES_ID"           ;
   private static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "TITLES_RES_ID"          ;
   private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"     ;
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"      ;
   private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID"            ;
   private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "MAX_AGE_MILLISECS"      ;
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;

   private static final String BROADCAST_PREFIX          = ACTION_PREFIX + "broadcast.";
   private static final String ACTION_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED"    ;
   private static final String ACTION_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED"     ;
   private static final String ACTION_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"  ;
   private static final String ACTION_ERROR              = BROADCAST_PREFIX + "ERROR"              ;

   /**
    * SharedPreferences file holding the last status. It outlives the service, so readers see the
    * last value written even after the service has stopped.
    */
   private static final String STATUS_STORE      = "com.aldetro.mohamedramadan.Audio554442.PlaylistManager";
   private static final String KEY_STATUS        = "STATUS";

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * writes these fields on the worker thread.
    */
   private volatile Playlist.PlaylistLoader  loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   /**
    * Static, so it outlives any one service instance while the process lives.
    */
   private static Playlist sharedPlaylist;
   private LocalBroadcastManager broadcaster; 

   /** 
    * Create intent to load a playlist from file.
    * @param context the context
    * @param filename name of the file to load
    * @return an intent
    */
   static Intent createLoadIntent(Context context, String filename) {
      // The service is addressed by class, so the intent reaches it without an intent filter.
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio554442_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns the age check off, so a playlist loaded through this intent is never
      // STALE.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /** Create a playlist manager instance. */
   public Audio554442_PlaylistManager() {
      // IntentService uses this name for its single worker thread, which handles queued intents
      // one at a time.
      super("Audio554442_PlaylistManager");
   }

   /**
    * Load a playlist from a file. This is a synchronous method.
    * @param filename name of the file to load from
    * @param maxAgeInMilliseconds if positive then the maximum allowable age of the playlist
    * @return the loaded playlist on success, otherwise null
    */
   private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
      Playlist playlist  = null;

      loader  = new Playlist.PlaylistLoader(); 		//create new loader instance
      if (loader != null) {
         try {
            // Age is measured from when the load began, so the time spent loading does not count.
            // For example, with the default max age of 86,400,000 ms and a timestamp 25 hours old,
            // dt is 90,000,000 and the playlist is STALE.
            final long now = System.currentTimeMillis();
            //load playlist data from file
            loader.load(this, filename);

            // If the loader was cancelled, no status is set here and the caller reports the
            // cancellation. A failure without throwing is reported as ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
               final long dt = now - loader.timestamp;
               // A negative dt means the stored timestamp is in the future, which also counts as
               // stale. STALE leaves playlist null, so the caller broadcasts PLAYLIST_NOT_LOADED.
               if (maxAgeInMilliseconds > 0 && (dt < 0 || dt > maxAgeInMilliseconds))
                  setStatus(PlaylistStatus.STALE);      	//playlist is stale
               else {
                  //build a Playlist instance from the loaded data
                  playlist = loader.toPlaylist(this);
                  // FRESH is set and AudioService is notified before the caller checks for
                  // cancellation.
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (loader.isFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Read the latest status from the {@link #STATUS_STORE} 
    * SharedPreferences namespace.
    * @param context
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences playlistManagerPrefs = 
         context.getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
      if (playlistManagerPrefs != null) {
         // valueOf throws IllegalArgumentException if the stored name matches no constant, for
         // example after a constant is renamed.
         if (playlistManagerPrefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(
             playlistManagerPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Get the action prefix for PlaylistManager actions.
    * @return the action prefix
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static void setSharedPlaylist(Playlist pl) {
      sharedPlaylist = pl;
   }

   /** 
    * Saves the specified playlist to the given file name
    * @param pl
    * @param filename
    */
   private void savePlaylist(Playlist pl, String filename) {
      // A null or empty filename or a null playlist is reported as ERROR_SAVING, and the filename
      // sent may be null.
      if (pl == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else {
      	setStatus(PlaylistStatus.SAVING);
         loader  = new Playlist.PlaylistLoader(pl); //create loader from playlist instance
         try {
        		if (loader != null) {
                  loader.save(this, filename);         //save to file
                  setStatus(PlaylistStatus.SAVED);
                  broadcastPlaylistSaved(filename);
               }
         }
         catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   /** 
    * Set the current status.
    * @param s
    */
   private void setStatus(PlaylistStatus s) {
      status = s;
      // Static readers such as isLoading have no instance, so the status is also written to
      // preferences. commit() writes synchronously before returning.
      putStatus(KEY_STATUS, s);
   }

   /**
    * Broadcast locally that a playlist is saved to the given file name.
    */
   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }

   /** 
    * Store a value using the given key.
    * @param key
    * @param status
    */
   private void putStatus(String key, PlaylistStatus status) {
      final SharedPreferences playlistManagerPrefs = 
         getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
      if (playlistManagerPrefs != null) {
         final SharedPreferences.Editor playlistManagerEditor = playlistManagerPrefs.edit();
         if (playlistManagerEditor != null) {
            playlistManagerEditor.putString(key, status.name());
            playlistManagerEditor.commit();
         }
      }
   }

   /**
    * Broadcast a playlist management error. 
    * @param filename if nonnull is added as the value of EXTRA_FILENAME
    * @param playlistId if nonnull is added as the value of EXTRA_PLAYLIST_ID
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // This sends whatever status is current, so callers set the status before broadcasting.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);

      if (playlistId != null) 
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcaster.sendBroadcast(intent); //Broadcast error
   }

   /**
    * Return the shared playlist.
    * @return the shared playlist
    */
   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   /** 
    * Is expanding in progress?
    * @return true if expanding in progress
    */
   static boolean isExpanding(ContextWrapper context) {
   	return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   /** 
    * Is loading in progress?
    * @return true if loading or expanding in progress
    */
   static boolean isLoading(ContextWrapper context) {
   	final PlaylistStatus s = readStatus(context);
   	// EXPANDING counts as loading and also as saving in isSaving, so either check also waits for
   	// an expand.
   	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
   }

   /** 
    * Is saving in progress?
    * @return true if saving or expanding in progress
    */
   static boolean isSaving(ContextWrapper context) {
   	final PlaylistStatus s = readStatus(context);
   	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before any broadcast. onCreate runs before the first onHandleIntent.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Cancel loading unless saving; cancel expanding in any case.
      if (status != PlaylistStatus.SAVING) {
         boolean isLoading = (loader != null && (loader.isPending() || loader.isRunning()));
         if (isLoading) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      boolean isExpanding = (expander != null && (expander.isPending() || expander.isRunning())); 
      if (isExpanding) expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         Playlist playlist;
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
         	setStatus(PlaylistStatus.LOADING);
            //get the extras from intent
            final String filename   = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when
            // the extra is absent.
            final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) { 
            	setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return; 
            }
            //load playlist; the status records any error
            playlist = loadPlaylist(filename, maxAgeInMilliseconds);
            // Cancellation wins even if the load succeeded. cancelled is never cleared, so every
            // later LOAD or EXPAND on this instance also reports cancellation.
            if (cancelled || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }
            else 
            	if (playlist != null) {
            		if (playlist != null) {
            			Intent bcastIntent = new Intent();
            			bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The shared playlist is set before sending, so receivers calling
            			// getSharedPlaylist get the new one.
            			setSharedPlaylist(playlist);
            			bcastIntent.putExtra(EXTRA_FILENAME, filename);
            			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcaster.sendBroadcast(bcastIntent);
            		}
            	} 
            	else { //report error
            		Intent bcastIntent = new Intent();
            		bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            		bcastIntent.putExtra(EXTRA_STATUS, status.name());
            		bcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcaster.sendBroadcast(bcastIntent);
            	}
         }
         else 
          	if (ACTION_EXPAND.equals(action)) {
           		setStatus(PlaylistStatus.EXPANDING);
           		// This works on a local copy, so a concurrent setSharedPlaylist cannot change the
           		// source mid-expand.
           		final Playlist pl = sharedPlaylist;
           		if (pl != null) {
           		   final String plId = pl.id; 
           		   playlist    = null;
           			// Each id must name a string-array resource. getStringArray throws
           			// Resources.NotFoundException for 0 or for any id that is not one.
           			final int filesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
           			final int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
           			final int descsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
           			final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
           			final String filename   = intent.getStringExtra(EXTRA_FILENAME);
           			// Only an empty filename disables saving. A null filename still passes this
           			// check, and savePlaylist then reports ERROR_SAVING.
           			final boolean saveAfterExpanding = ((!"".equals(filename)) &&
           				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

           			if (cancelled) {
           				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
           			}
           			else
           				if (pl != null) {
           					Resources resources = getResources();
           					if (resources != null) {
           						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
           						if (expander != null) {
           							String[] urls = resources.getStringArray(filesResId);
           							String[] titles = resources.getStringArray(titlesResId);
           							String[] descs = resources.getStringArray(descsResId);
           							String[] trackTypes = resources.getStringArray(trackTypesResId);

           							// The expander constructor takes only the id and name, so the
           							// remaining metadata is copied from the source playlist.
           							expander.description = pl.description;
           							expander.artwork = pl.artwork;
           							expander.author = pl.author;
           							expander.category = pl.category;

           							//expand with the given values and build the expanded playlist
           							playlist = expander.expand(urls, titles, descs, trackTypes).build();  
           						}
           					}
           				}

           			if (expander != null && expander.isCancelled()) {
           				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           				broadcastError(null, plId);
           			}
           			else if (playlist != null) {
           				setStatus(PlaylistStatus.EXPANDED);
           				// AudioService receives the source playlist, while the shared playlist is
           				// replaced by the expanded one below.
           				AudioService.onPlaylistExpanded(pl);
           				if (playlist != null) {
           					Intent bcastIntent = new Intent();
           					bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
           					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
           					setSharedPlaylist(playlist);
           					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
           					broadcaster.sendBroadcast(bcastIntent);
           				}  
           				// Saving happens after the broadcast, moving the status from EXPANDED to
           				// SAVED or ERROR_SAVING.
           				if (saveAfterExpanding)		//save if this is specified in command
           					savePlaylist(playlist, filename);
           			} 
           			else { //report error
           				setStatus(PlaylistStatus.ERROR_EXPANDING);
           				broadcastError(null, plId);
           			}
           		}
           		else {
           			// With no shared playlist there is nothing to expand, so the error carries
           			// neither filename nor id.
           			setStatus(PlaylistStatus.ERROR_EXPANDING);
           			broadcastError(null, null);
           		}
           	}
           	else 
           		if (ACTION_SAVE.equals(action)) {
           			setStatus(PlaylistStatus.SAVING);
           			// A null shared playlist ends up as ERROR_SAVING.
           			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           		}
           		else 
           			if (ACTION_CANCEL.equals(action)) { 
           				// cancellation is handled in onStartCommand
           			}
         return;
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so CANCEL takes effect while the
      // worker is still busy with earlier intents.
      if (intent != null) {
      	final String action = intent.getAction();
      	//if ordered to cancel then try to do so
      	if (ACTION_CANCEL.equals(action)) { 
      		cancelled = true;
      		if (loader != null)
      			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

      		if (expander != null)
      			expander.cancel();
      		stopSelf();
           	}
      }
      // CANCEL is still queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
