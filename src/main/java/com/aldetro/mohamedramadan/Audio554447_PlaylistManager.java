/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one Intent at a
 * time, with the Intent action choosing the branch in onHandleIntent. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can query
 * progress through the static status helpers without binding to the service. Results go out as
 * local broadcasts carrying file name, playlist id or status. The loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is acted on in onStartCommand by flagging the active loader and expander.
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

/**
 * An IntentService subclass for handling asynchronous operations like loading, expanding and saving 
 * of playlists outside of the user interface (UI) thread.
 */
public class Audio554447_PlaylistManager extends IntentService {
    
    /**
     * Incoming actions; LOAD, EXPAND and SAVE are routed in onHandleIntent, while CANCEL does its
     * work in onStartCommand.
     */
    private static final String ACTION_LOAD = 
        "com.aldetro.mohamedramadan.Audio554447.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = 
        "com.aldetro.mohamedramadan.Audio554447.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = 
        "com.aldetro.mohamedramadan.Audio554447.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
        "com.aldetro.mohamedramadan.Audio554447.PlaylistManager.action.SAVE";
    
    private static final String EXTRA_FILENAME = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME";
    /**
     * Maximum accepted playlist age in milliseconds; loadPlaylist applies the check only when the
     * value is above 0.
     */
    private static final String EXTRA_MAX_AGE = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS";
    
    /**
     * Outgoing broadcast actions built from getActionPrefix(); for example ACTION_PLAYLIST_LOADED
     * is "com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_LOADED".
     * getActionPrefix() runs during static initialization, so it must not read static fields
     * declared in this class.
     */
    private static final String ACTION_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = 
        getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = 
        getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = 
        getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED";
    /**
     * ERROR broadcasts always carry EXTRA_STATUS and add file name or playlist id only when known.
     */
    private static final String ACTION_ERROR = 
        getActionPrefix() + "broadcast" + ".ERROR";
    
    /**
     * Sent with loaded, expanded and some error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = 
        "com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Preferences file that holds the last status; opened with mode 0 (MODE_PRIVATE).
     */
    private static final String PREFS_NAME = 
        "com.aldetro.mohamedramadan.Audio554447.PlaylistManager";
    
    /**
     * Only key written by storeStatus; its value is the enum constant's name.
     */
    private static final String STATUS = "STATUS";
    
    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread; each load and save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared, so it stays true for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus value; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must come before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The name labels the worker thread; the public no-argument constructor lets the system create
     * the service.
     */
    public Audio554447_PlaylistManager() {
        super("Audio554447_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; the caller passes the result to
     * startService.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audio554447_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or failed, the file is missing, an IOException
     * occurs, or the data is stale. A cancelled read sets no status here, so the caller's LOADING
     * stays.
     */
    private Playlist loadPlaylist(String fileName, long desiredMaxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before the read, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: timestamp 1000, now 5000 gives age 4000; with a max of 3000 the
                    // branch below sets STALE. A timestamp later than now gives a negative age,
                    // also STALE.
                    long loadedAge = now - playlistLoader.timestamp;
                    if (desiredMaxAgeMillis > 0L) {
                        if (loadedAge < 0L || loadedAge > desiredMaxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // The playlist is built only after the age check passes, so a stale file never
                    // reaches AudioService.
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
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
     * Reads the persisted status, so it reflects the last step of any service instance; UNKNOWN
     * when the key is absent. valueOf throws IllegalArgumentException if the stored string names
     * no constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                storedStatus = PlaylistStatus.valueOf(
                    prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }

    /**
     * Returns a literal, which lets the static broadcast constants call it; public so receivers
     * can build the same action strings.
     */
    public static String getActionPrefix() {
        return "com.aldetro.mohamedramadan.Audio554447.PlaylistManager.";
    }

    /**
     * EXPAND and SAVE read whatever is stored here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends with ERROR_SAVING and an ERROR broadcast whose
     * file name extra is omitted when null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // With SAVING set, onDestroy leaves the new loader alone, so a write in progress is not
        // flagged as cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is updated before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only STATUS is ever passed as the key.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = 
                getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Status comes from the field, so callers set the failing status first; null file name or id
     * leaves that extra out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Status checks go through SharedPreferences rather than the field, so any context can call
     * them with no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.LOADING 
                || storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.SAVING 
                || storedStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never flagged; otherwise a pending or running loader gets the same
        // CANCELLED state that onStartCommand sets.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // Cancel loading.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so a long load or expansion delays every later queued intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        int expandedSourceResId;
        int expandedTitleResId;
        int expandedDescriptionResId;
        int expandedTrackTypeResId;
        String expandedFileName;
        Resources resources;
        boolean saveAfterExpanding;
        
        if (intent != null) {
            
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true even before the
                // file name is checked.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE, 
                    DEFAULT_MAX_AGE_MILLISECS
                );
                // A missing or empty name yields ERROR_LOADING and an ERROR broadcast without a
                // file name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is tested before the result, so a playlist read just before CANCEL
                // is dropped. The expander check also catches one cancelled earlier in this
                // instance.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancelled while loading.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver calling getCurrentPlaylist sees the
                        // new playlist.
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when the branch fails at once, then replaced by an
                // error status.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the branch works on one playlist even if the static
                // field changes meanwhile.
                final Playlist currentPlaylist = Audio554447_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String currentPlaylistId = currentPlaylist.id;
                // Each id defaults to 0 when missing; senders must supply all four as string-array
                // resource ids, as getStringArray needs real ids.
                expandedSourceResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                expandedTitleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                expandedDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                expandedTrackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test; if saving is then requested, savePlaylist
                // rejects it with ERROR_SAVING.
                saveAfterExpanding = !("".equals(expandedFileName)) 
                                         && intent.getBooleanExtra(
                                                EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL seen before work starts ends here with no expander created.
                if (cancelled) {
                    // Cancelled before running.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the current id and title, copies author,
                        // category, description and artwork, then takes the arrays in the order
                        // sources, titles, descriptions, track types.
                        playlistExpander = new Playlist.PlaylistExpander(
                            currentPlaylist.id, 
                            currentPlaylist.title
                        );
                        if (playlistExpander != null) {
                            final String[] fileSources = 
                                resources.getStringArray(expandedSourceResId);
                            final String[] fileTitles = 
                                resources.getStringArray(expandedTitleResId);
                            final String[] fileDescriptions = 
                                resources.getStringArray(expandedDescriptionResId);
                            final String[] fileTrackTypes = 
                                resources.getStringArray(expandedTrackTypeResId);
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            expandedPlaylist = playlistExpander.expand(
                                fileSources, fileTitles, fileDescriptions, fileTrackTypes
                            ).build();
                        }
                    }
                }
                // Cancellation takes priority over any built result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Cancelled while running.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist from the local, while the
                    // static field below becomes the expanded one.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, expandedPlaylist.id
                        );
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, expandedFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist replaces this with ERROR_SAVING and
                // broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio554447_PlaylistManager.currentPlaylist;
                final String fileName = 
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) { 
                // No need to do anything for this action.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect while earlier work is
     * still running. The intent still goes to super, which queues it for onHandleIntent, where
     * CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop loading.
                if (playlistLoader != null) {
                    playlistLoader.state = com.aldetro.mohamedramadan.Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Stop expanding.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
