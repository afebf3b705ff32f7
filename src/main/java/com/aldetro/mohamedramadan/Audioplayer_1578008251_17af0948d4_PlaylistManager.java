/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager intents. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences under "STATUS", so the
 * static isLoading, isExpanding and isSaving checks can read progress from any context without a
 * reference to the service. A successful load or expansion replaces the static currentPlaylist,
 * which later EXPAND and SAVE requests work from, so those depend on a playlist having been loaded
 * or set first. CANCEL is caught in onStartCommand on the main thread, which flags the running
 * loader and expander instead of waiting behind them in the queue.
 */
package com.aldetro.mohamedramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1578008251_17af0948d4_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.aldetro.mohamedramadan.Audioplayer_1578008251_17af0948d4.PlaylistManager.";
    /**
     * Actions routed by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
            "com.aldetro.mohamedramadan.Audioplayer_1578008251_17af0948d4.PlaylistManager.";
    /**
     * Result broadcasts to local receivers; NOT_LOADED and ERROR carry the PlaylistStatus name in
     * EXTRA_STATUS so a receiver can tell why the request ended.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PREFIX =
            "com.aldetro.mohamedramadan.PlaylistManager.";
    /**
     * Keys for extras read from request intents and written into result broadcasts; the max-age
     * key is built inline from the same prefix in both createLoadIntent and onHandleIntent, so the
     * two spellings must stay identical.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Preferences file holding the last status, so it outlives the service instance and can be
     * read by other components.
     */
    private static final String PREFS_NAME =
            "com.aldetro.mohamedramadan.Audioplayer_1578008251_17af0948d4.PlaylistManager";

    // handlers for sending intents from service to other modules
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request; nothing here resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every service instance and caller; replaced after each successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1578008251_17af0948d4_PlaylistManager() {
        super("Audioplayer_1578008251_17af0948d4_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * An EXPAND request can save afterwards, so EXPANDING counts as saving as well.
     */
    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as loading, since the playlist contents are still being built.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
     * however old; without this extra onHandleIntent falls back to one day (86400000 ms).
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        return new Intent(ACTION_LOAD, null, context, Audioplayer_1578008251_17af0948d4_PlaylistManager.class)
                .putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename)
                .putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
    }

    /**
     * Returns the parsed playlist only when the load finished, did not fail, was not cancelled and
     * passed the age check; otherwise null, with the reason left in status. A cancelled load
     * leaves status at LOADING so onHandleIntent can report the cancellation itself.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist result = null;
        long lastModified;
        long age;
        long now;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not add to the file's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    lastModified = loader.timestamp;
                    age = now - lastModified;
                    // Zero or negative maxAge accepts any age; otherwise age must fall in
                    // 0..maxAge. Example: maxAge 86400000 and a file written two days earlier
                    // gives age 172800000, so the status is STALE and null is returned; a
                    // timestamp later than now gives a negative age and is also STALE.
                    if (maxAge <= 0L ||  (age >= 0L && age <= maxAge)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the new playlist here, before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Each change goes to both the field and preferences, so in-process checks and readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stored as the enum name so readStatus can map it back with valueOf.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                prefsEdit.commit(); // sync is ok since we are in a background thread
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status moves from SAVING to SAVED or ERROR_SAVING, and each broadcast is sent only after its
     * status is set.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes this save the target of a CANCEL in onStartCommand,
            // while onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must call setStatus before this;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // onCreate runs before any intent is handled, so every broadcast path can rely on
        // broadcastManager being set.
        super.onCreate();
        // initialize broadcast manager handler
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running; otherwise a pending or running load is marked
        // cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so readers see LOADING even for a request that
                // then fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority: a CANCEL that arrived during the load is
                    // reported as CANCELLED_LOADING even if a playlist was parsed, and
                    // currentPlaylist is then left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // if playlist is loaded successfully, send broadcast intent back to caller.
                            Intent callerIntent = new Intent();
                            callerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            callerIntent.putExtra(EXTRA_FILENAME, filename);
                            callerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(callerIntent);
                        }
                    } else {
                        // if playlist is not loaded successfully, send broadcast intent back to caller
                        Intent callerIntent = new Intent();
                        callerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver whether the file was stale, missing or
                        // unreadable.
                        callerIntent.putExtra(EXTRA_STATUS, status.name());
                        callerIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(callerIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                playlist = null;
                String[] files;
                String[] titles;
                String[] descs;
                String[] trackTypes;
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist currentPlaylist = Audioplayer_1578008251_17af0948d4_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Resource ids of string arrays holding the tracks; each defaults to 0 when the
                // extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is off for an empty filename; a null filename still passes here, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived before this request was taken from the queue ends it here
                // without expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descs = res.getStringArray(descsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the metadata of the current one; only
                            // the track list comes from the resource arrays.
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            playlist = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, because onStartCommand may cancel the expander
                // while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is given the playlist from before expansion; the static field
                    // switches to the expanded one just below.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {
                        // if playlist is expanded successfully, send broadcast intent back to caller.
                        Intent callerIntent = new Intent();
                        callerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1578008251_17af0948d4_PlaylistManager.currentPlaylist = playlist;
                        callerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(callerIntent);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
                    // SAVED or ERROR.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist; when none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a CANCEL request stops the running load or expansion right away
        // instead of waiting in the queue behind it
        boolean isCancelRequest = false;
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy with an earlier request on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                isCancelRequest = true;
            }
        }
        if (isCancelRequest) {
            // The flag stops requests not yet started; the loader state and expander.cancel stop
            // the ones in progress.
            cancelled = true;
            if (loader != null) {
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, after which onDestroy repeats the cancellation
            // of the loader and expander.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
