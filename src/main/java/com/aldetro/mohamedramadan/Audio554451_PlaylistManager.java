/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a status in a
 * volatile field and in private shared preferences, so the static helpers can read progress from
 * any context, even when no instance is running. The loaded or expanded playlist lives in a static
 * field that outlives each service instance and is read by expand and save. Cancel intents are
 * handled in onStartCommand on the main thread, so they can flag a loader or expander that the
 * worker is running. An expand or save needs a current playlist, set by an earlier load or by
 * setCurrentPlaylist.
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

public class Audio554451_PlaylistManager extends IntentService {
    /**
     * getPrefix is a static method, so it can be called while these static fields are initialised;
     * actions and broadcasts share its prefix.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use their own fixed prefix, unrelated to getPrefix, so senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * getStatus and saveStatus must both use this file name and STATUS_KEY, or readers would never
     * see the written status.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.aldetro.mohamedramadan.Audio554451.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    // Default is for any playlist older than one day to be considered stale.
    private static final long MAXIMUM_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private LocalBroadcastManager broadcastManager;
    // The current loaded playlist.
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread; nothing sets it
     * back to false, so it stays set until a new instance is created.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the object
     * the worker is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the last status persisted; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio554451_PlaylistManager() {
        super("Audio554451_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so any file that loads is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio554451_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load; the status tells the first
     * three apart, while a cancelled load leaves the status unchanged and the caller detects it
     * through the loader.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.load(this, filename);

                // Only a load that was neither cancelled nor failed gives a playlist.
                if (!loader.isCancelled()) {
                    if (!(loader.isFailed())) {
                        // Age is measured from when loading started. With a max age of 86,400,000
                        // and a timestamp 90,000,000 ms before start, age exceeds the limit and
                        // the playlist is STALE; a timestamp in the future gives a negative age,
                        // which also counts as stale.
                        final long age = start - loader.timestamp;
                        if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told before the loaded broadcast goes out in
                            // onHandleIntent.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first for a
                // missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                final String statusName = prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                retValue = PlaylistStatus.valueOf(statusName);
            }
        }

        return retValue;
    }

    public static String getPrefix() {
        return "com.aldetro.mohamedramadan.Audio554451.PlaylistManager.";
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Read from preferences, so it reflects the last committed status even when called outside the
     * service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the playlist that a later expand or save works on, replacing any loaded one.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast carrying the filename as given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Each change is committed synchronously, so getStatus in another component sees it as
        // soon as this returns.
        saveStatus(STATUS_KEY, status);

    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendPlaylistSavedBroadcast(final String filename) {
        final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed; filename and playlist id are
        // added only when known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sender uses this manager, which is ready because onCreate runs before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load or expansion is
        // marked cancelled.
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
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an invalid request
                // briefly shows as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAXIMUM_AGE_MILLISECS);

                // A null or empty filename fails at once with no load attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after the load returns, so a cancel that arrives during loading discards
                // even a playlist that was read. The expander field can still hold one from an
                // earlier expansion in this instance, and if that one was cancelled the load is
                // reported cancelled too.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    if (playlist != null) {
                        // Send the playlist loaded broadcast.
                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(Audio554451_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // A local copy keeps the expansion on one playlist even if the static field is
                // replaced meanwhile.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;

                    // Get the resource IDs of the various string arrays used
                    // for expanding the playlist.
                    final int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource ID defaults to 0 when missing, so a caller must supply all
                    // four string arrays for getStringArray to find them.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // See if the playlist should be saved after expanding.
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(filename);

                    // A cancel already received before expansion starts ends the request here with
                    // the old playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        // Expand the playlist using the provided resources.
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                // The four arrays are passed to expand in this order, so matching
                                // entries share an index.
                                final String files[] = resources
                                        .getStringArray(filesResId);
                                final String titles[] = resources
                                        .getStringArray(titlesResId);
                                final String descriptions[] = resources
                                        .getStringArray(descriptionsResId);
                                final String trackTypes[] = resources
                                        .getStringArray(trackTypesResId);

                                // Copy the old playlist's details, then add all the tracks.
                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                // Replaces newPlaylist only when the expander was created;
                                // otherwise it stays null and the request ends as ERROR_EXPANDING.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion is detected here, after expand returns, and any
                    // built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the old playlist, before the static field is
                            // switched to the new one.
                            AudioService.onPlaylistExpanded(oldPlaylist);

                            // Send the playlist expanded broadcast.
                            if (newPlaylist != null) {
                                final Intent broadcast = new Intent();

                                broadcast.setAction(Audio554451_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Runs after the expanded broadcast, so receivers see EXPANDED before
                            // SAVED or a saving error.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, oldPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and reports a missing playlist or
                // filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while the worker may be inside
            // onHandleIntent, so flagging the loader and expander here is how a running load or
            // expansion is interrupted.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel loading the playlist, if necessary.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Cancel expanding the playlist, if necessary.
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, after which onDestroy cancels any pending or
                // running work.
                stopSelf();
            }
        }

        // Every intent, cancel included, is passed on for queuing; a cancel intent matches no
        // branch in onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
