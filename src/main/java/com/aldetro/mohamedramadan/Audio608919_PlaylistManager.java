/*
 * Loads, expands and saves a playlist on an IntentService worker thread. It keeps the result in a
 * static current playlist and reports each outcome through local broadcasts. Every status change
 * is also committed to shared preferences, so other components can poll it through the static
 * status helpers without binding to the service. Cancel requests arrive in onStartCommand on the
 * main thread and act on the volatile flag, loader and expander that the worker checks after
 * loading or expanding. Expanding needs a playlist that an earlier load has already set.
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
 * IntentService runs onHandleIntent for one intent at a time on a single background thread, so
 * load, expand and save requests are serialized in arrival order.
 */
public class Audio608919_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Action strings are built from getPrefix() while the class initializes, so they share one
     * namespace with the broadcast actions.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = "com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check. If the extra is absent, a load uses one day
     * (1000*60*60*24 = 86,400,000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each resource-id extra is read with a default of 0 when it is absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Saving only happens when the expansion succeeds, and only if the filename extra is not the
     * empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), which is the form that getSavedStatus can parse back with
     * valueOf.
     */
    public static final String EXTRA_STATUS = "com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Preferences
    private static final String PREF_NAME = "com.aldetro.mohamedramadan.Audio608919.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Created in onCreate, before any intent is handled, so every broadcast helper can use it. The
     * broadcasts reach only receivers inside this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread; the worker checks it only after a load, or
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader in use so the main thread can mark it cancelled; a save replaces it with a
     * loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives any one service instance and is shared with the rest of the package
     * through the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * A method rather than a constant because the static field initializers above call it.
     */
    public static String getPrefix() {
        return "com.aldetro.mohamedramadan.Audio608919.PlaylistManager.";
    }

    public Audio608919_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio608919_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio608919_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Sets max age to 0, so a load started with this intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio608919_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return null if the file can't be found or loaded, is too old, or loading was stopped
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        // Stored in the field before loading so that a cancel arriving meanwhile can reach it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus final_status;
            try {
                // The time is taken before the load, so the file's age is measured from when
                // loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load keeps the status the caller set, and the caller reports the
                // cancellation. A failed load is reported as ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // Return nothing.  Leave the old playlist in place.
                    return playlist;
                }
                // Example: with the one-day default, a timestamp 2 hours old is accepted, while
                // one 25 hours old (or a future timestamp, giving a negative age) sets STALE and
                // returns null.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Load succeeded
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                final_status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                final_status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(final_status);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, and each outcome is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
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
     * Updates the in-memory status and the persisted copy together, so the local broadcasts and
     * the static helpers report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(prefKey, status.name());
                // commit() writes synchronously on the worker thread, so a reader that checks
                // right after setStatus sees the new value.
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Reads the current status field as it sends, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the last persisted status, not live thread state, so they keep the last
     * value written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getSavedStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getSavedStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Busy means SAVING or EXPANDING; LOADING alone does not count.
     */
    static boolean isBusy(ContextWrapper wrapper) {
        PlaylistStatus status = getSavedStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a long load or expansion is still running on the worker.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service once the queue drains; the cancel intent is still
                // passed to the superclass and queued, where its branch does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is in use for saving is not marked cancelled, so a save in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without the extra falls back to the one-day limit, unlike
                // createLoadIntent, which sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Any cancel signal overrides whatever status loadPlaylistFile set and is
                    // reported as CANCELLED_LOADING through the error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent new_intent = new Intent();
                                new_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful load; every
                                // failure path keeps the previous one.
                                currentPlaylist = playlist;
                                new_intent.putExtra(EXTRA_FILENAME, filename);
                                new_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(new_intent);
                            }
                        } else {
                            Intent new_intent = new Intent();
                            new_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                            new_intent.putExtra(EXTRA_STATUS, status.name());
                            new_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(new_intent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist old_playlist = currentPlaylist;
                Playlist new_playlist;
                String old_playlist_id = null;
                if (old_playlist != null) {
                    old_playlist_id = old_playlist.id;
                    // Each id must name a string-array resource when the expansion runs, because
                    // getStringArray resolves it.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    new_playlist = null;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean do_save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checking for cancel before reading resources avoids building an expansion
                    // that would only be thrown away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                        return;
                    } else if (old_playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                // Carry the playlist's own details over to the expanded one
                                expander.author = old_playlist.author;
                                // These fields are copied onto the expander before expand() so
                                // that the built playlist keeps them.
                                expander.artwork = old_playlist.artwork;
                                expander.description = old_playlist.description;
                                expander.category = old_playlist.category;
                                new_playlist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    } else if (new_playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before the expansion, while
                        // listeners receive the new playlist's id.
                        AudioService.onPlaylistExpanded(old_playlist);
                        if (new_playlist != null) {
                            Intent expanded_intent = new Intent();
                            expanded_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = new_playlist;
                            expanded_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                            broadcastManager.sendBroadcast(expanded_intent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (do_save) {
                            savePlaylist(new_playlist, filename);
                        }
                    }
                } else {
                    // Expanding with no current playlist fails at once and sends an error
                    // broadcast with neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, which may be the
                // result of an earlier expansion.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Logic in onStartCommand
            }
        }
    }
}
