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

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread. CANCEL is acted
 * on in onStartCommand on the main thread, so it can reach work that is already running. Status
 * goes to shared preferences so other components can read it through getStatus.
 */
public class Audio554446_PlaylistManager extends IntentService {
    
    // Actions this service handles
    private static final String ACTION_LOAD =
            "com.aldetro.mohamedramadan.Audio554446.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.aldetro.mohamedramadan.Audio554446.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.aldetro.mohamedramadan.Audio554446.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.aldetro.mohamedramadan.Audio554446.PlaylistManager.action.CANCEL";
    
    // These extras are received from applications
    private static final String EXTRA_FILENAME =
            "com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String PREFS_FILE = "com.aldetro.mohamedramadan.Audio554446.PlaylistManager";
    
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    // These extras are broadcast to applications
    private static final String EXTRA_PLAYLIST_ID =
            "com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the current playlist outlives any one service instance and is what EXPAND and
     * SAVE operate on.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared within this instance.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Audio554446_PlaylistManager() {
        super("Audio554446_PlaylistManager");
    }
    
    /** Retrieves the current status of PlaylistManager. */
    static PlaylistStatus getStatus(ContextWrapper dataProvider) {
        // Initiate a default status instance
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = dataProvider.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Check if any sp entries exist
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException for a name with no matching constant,
            // so renaming a PlaylistStatus constant breaks values already stored.
            currentStatus = PlaylistStatus.valueOf(statusName);
        }
        return currentStatus;
    }
    
    /** Checks if PlaylistManager is loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper dataProvider) {
        PlaylistStatus currentStatus = getStatus(dataProvider);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /** Checks if PlaylistManager is saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper dataProvider) {
        PlaylistStatus currentStatus = getStatus(dataProvider);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /** Checks if PlaylistManager is expanding. */
    static boolean isExpanding(ContextWrapper dataProvider) {
        return getStatus(dataProvider) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Matches the ACTION_* and broadcast action strings, but not the EXTRA_* keys, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.aldetro.mohamedramadan.Audio554446.PlaylistManager.";
    }
    
    /** Creates an Intent used to start PlaylistManager with an "ACTION_LOAD" action. */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554446_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 overrides the 24 h default, and loadPlaylist checks age only when it is
        // positive. Loads started through this intent therefore never end STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Retrieves the current Playlist if one exists.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /** Sets the current Playlist to be used. */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio554446_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // In order to load the Playlist, we need two parameters; the Playlist filename
            // and anything determining its expiration, e.g. max age
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Default expiration to 24 hours
            long expiration = /* 24 h */ 24 * 60 * 60 * 1000L;
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
            // absent.
            expiration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, expiration);
            
            /* After retrieving these two parameters, we can proceed with actually loading the Playlist. */
            if (playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(playlistFileName, expiration);
            
            // Any of the three cancellation signals overrides the load result, even when a
            // playlist was produced.
            if (!cancelled
                    && (playlistLoader == null || !playlistLoader.isCancelled())
                    && (playlistExpander == null || !playlistExpander.isCancelled())) {
                if (playlist != null) {
                    // Broadcast that a playlist has been loaded, and pass along its filename and id
                    broadcastPlaylistLoaded(playlist, playlistFileName);
                } else {
                    // loadPlaylist has already stored the reason (STALE, NOT_FOUND,
                    // ERROR_LOADING), and this broadcast carries it.
                    broadcastPlaylistNotLoaded(playlistFileName);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist made current by an earlier load or expand.
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front so the cancel and error broadcasts below can carry the id.
            final String playlistId = playlist.id;
            
            // Expand the Playlist with these extras that reference resources
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // An empty filename disables saving. A null filename passes this check, but
            // savePlaylist then rejects it with ERROR_SAVING.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Save flag
            boolean saveAfter = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist expandedPlaylist = null;
            
            // This is checked before any resources are read, so a cancel that arrives first skips
            // the expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Broadcast that the expansion of the playlist has been canceled
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Expand the base playlist from the given resource arrays
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        // Retrieve string arrays and process
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copy the current playlist's metadata to the expander
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.category = playlist.category;
                        playlistExpander.artwork = playlist.artwork;
                        // Expand the playlist
                        expandedPlaylist = playlistExpander.expand(
                                files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // Cancellation seen by the expander wins over a built result, and the current playlist
            // is then left unchanged.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Broadcast that the expansion of the playlist has been canceled
                broadcastError(null, playlistId);
                return;
            }
            
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                // Broadcast that the playlist is ready
                broadcastPlaylistExpanded(expandedPlaylist);
                // The save runs after the EXPANDED broadcast, so status moves on to SAVING and
                // then SAVED or ERROR_SAVING. Receivers reading the status later may see those
                // values instead of EXPANDED.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist rejects a null current playlist or a null or empty filename with
            // ERROR_SAVING.
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
    
    /**
     * Loads a Playlist from the specified file, unless it is older than maxAgeMillis
     * (checked only when maxAgeMillis is positive).
     */
    private Playlist loadPlaylist(String playlistLocalFileName, long maxAgeMillis) {
        // Returns null on every failure path. A loader that reports cancelled returns without
        // changing status; one that reports failed sets ERROR_LOADING.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        
        try {
            // Taken before load(), so the time spent reading does not count toward the playlist's
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            // Read the playlist file
            playlistLoader.load(this, playlistLocalFileName);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                // The load attempt did not complete, we should exit at this time
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            
            // Compute the elapsed time since the playlist's timestamp
            long elapsedTimeMillis = currentTimeMillis - playlistLoader.timestamp;
            // If the playlist is older than the provided max age then the load attempt will be considered a failure
            if (maxAgeMillis > 0 && (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillis)) {
                // Reached when elapsed time is negative (timestamp ahead of the clock) or above
                // the max age. With the 24 h default, a file modified 25 h ago gives 90,000,000 >
                // 86,400,000.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            
            playlist = playlistLoader.toPlaylist(this);
            // FRESH is set only after toPlaylist returns, and AudioService is notified before
            // the loaded broadcast goes out.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException catch: FileNotFoundException is a
            // subclass, and the reverse order does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        
        return playlist;
    }
    
    /**
     * Saves the playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so that cancel and onDestroy act on the save loader rather than an
        // earlier load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast that the playlist has been saved
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast that the playlist could not be saved
            broadcastError(filename, null);
        }
    }
    
    /**
     * While status is SAVING the loader is left alone so an in-progress save can finish. The
     * expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel an unfinished loader
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the flags take effect while the worker may
        // still be busy. super.onStartCommand still queues the CANCEL intent, which onHandleIntent
        // then ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel the ongoing operation
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The field and the stored value are updated together. commit() writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        persistStatus(PREFS_KEY_STATUS, statusToSet);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent local = new Intent();
        local.setAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is made current before broadcasting, so receivers calling
        // getCurrentPlaylist get this playlist.
        setCurrentPlaylist(playlist);
        local.putExtra(EXTRA_FILENAME, filename);
        local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(local);
    }
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent local = new Intent();
        local.setAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        local.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(local);
    }
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent local = new Intent();
        local.setAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(expandedPlaylist);
        local.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(local);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        local.setAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(local);
    }
    /**
     * Carries the current status name, so callers set the status before calling. Filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            local.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(local);
    }
}
