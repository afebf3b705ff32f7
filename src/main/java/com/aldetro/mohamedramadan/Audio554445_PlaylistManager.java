/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from the shared current playlist plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through readStatus and the isLoading, isExpanding and isSaving helpers. Results reach
 * subscribers as local broadcasts whose actions and extras start with the prefixes below. The
 * static currentPlaylist carries a playlist from one request to the next. A CANCEL intent is acted
 * on in onStartCommand, on the main thread, by flagging the running loader or expander.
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
 * An IntentService that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio554445_PlaylistManager extends IntentService {
    /**
     * Request and broadcast actions are this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so receivers must match the full string.
     */
    private static final String actionPrefix = "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.";
    /**
     * Extra keys use this prefix, which differs from the action prefix, so senders must use the
     * same string to be read back.
     */
    private static final String extraPrefix = "com.aldetro.mohamedramadan.PlaylistManager.extra.";
    /**
     * Preferences file holding the single STATUS key written by putStatus and read by readStatus.
     */
    private static final String prefsName = "com.aldetro.mohamedramadan.Audio554445.PlaylistManager";

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the latest load or save operation.
     */
    private volatile Playlist.PlaylistLoader fileOperation;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance: LOAD and EXPAND store their results here, EXPAND
     * and SAVE read from it, and setCurrentPlaylist lets callers supply one.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last stored in preferences; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it for the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio554445_PlaylistManager() {
        super("Audio554445_PlaylistManager");
    }

    /**
     * Sets MAX_AGE_MILLISECS to 0, which loadPlaylist treats as no age limit; an intent built
     * without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context callingContext, String filename) {
        final Intent intent = new Intent(actionPrefix + "action.LOAD", null, callingContext, Audio554445_PlaylistManager.class);
        intent.putExtra(extraPrefix + "FILENAME", filename);
        intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished neither cancelled nor failed and the saved
     * copy is young enough; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with no change when the loader reports cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        fileOperation = new Playlist.PlaylistLoader();

        if (fileOperation != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the
                // measured age.
                long now = System.currentTimeMillis();

                fileOperation.load(this, filename);
                if (!fileOperation.isCancelled() && !fileOperation.isFailed()) {
                    long age = now - fileOperation.timestamp;
                    // Example: a timestamp 5000 ms before now is accepted with maxAge 0 but is
                    // STALE with maxAge 3000. A negative age, from a timestamp later than now,
                    // passes only when maxAge is 0 or less.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = fileOperation.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The saved playlist is older than allowed.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileOperation.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This handler must stay ahead of the IOException one because
                // FileNotFoundException is its subclass; in the other order the code does not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no STATUS key exists. Enum.valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        return sp != null && sp.contains("STATUS") ?
                PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
                PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() { return actionPrefix; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename. Any other input, or an
     * IOException from save, falls through to ERROR_SAVING and an error broadcast whose filename
     * may be null; success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileOperation lets a CANCEL reach this save, while onDestroy leaves it
            // running because status is SAVING.
            fileOperation = new Playlist.PlaylistLoader(playlist);

            if (fileOperation == null) return;
            try {
                fileOperation.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Field and preferences change together so the in-process value and the one seen through
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraPrefix + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() blocks until the write is stored, so the status is persisted before the caller goes
     * on to broadcast.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra lets one ERROR action cover failed or cancelled loads, saves and
     * expansions; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraPrefix + "STATUS", status.name());
        if (filename != null) intent.putExtra(extraPrefix + "FILENAME", filename);
        if (playlistId != null) intent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, so during an expansion isExpanding, isLoading and isSaving all
     * return true.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; every broadcast helper relies on it being non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish, but a pending or running load is marked CANCELLED and
     * a pending or running expansion is cancelled before shutdown.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {

            if (fileOperation != null && (fileOperation.isPending() || fileOperation.isRunning())) {
                fileOperation.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time, dispatching on the full action string; an unknown
     * action or a null intent does nothing.
     */
    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;

            if ((actionPrefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                // 86400000 ms is 24 hours, used only when the extra is absent.
                long maxAgeMilliseconds = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked first, so a playlist that finished loading just
                    // before CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (fileOperation != null && fileOperation.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        // After the load has finished and we have a playlist
                        // let the subscribers know about it.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(extraPrefix + "FILENAME", filename);
                            // Notify the subscribers identifying the playlist loaded
                            broadcast.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }

                    // Reached when loading returned null without cancellation; the STATUS extra
                    // tells receivers whether the file was stale, missing or unreadable.
                    Intent broadcast = new Intent();
                    broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(extraPrefix + "STATUS", status.name());
                    broadcast.putExtra(extraPrefix + "FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ((actionPrefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a currentPlaylist from an earlier LOAD or setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING with no ids.
                playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of these four ids must name a string-array resource; an absent extra
                    // gives 0.
                    int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                    // A null FILENAME passes the first test, since "".equals(null) is false;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);
                    Playlist dynamicPlaylist = null;

                    // A CANCEL that arrived earlier stops the request here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the source playlist's id and title, and its
                            // other metadata is copied below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;

                                // A CANCEL from onStartCommand may mark the expander cancelled
                                // while this runs; the isCancelled check below catches that.
                                dynamicPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins even when expand produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (dynamicPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // after expansion let the subscribers know about the new playlist.
                        if (dynamicPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later SAVE or
                            // EXPAND works on it.
                            currentPlaylist = dynamicPlaylist;
                            broadcast.putExtra(extraPrefix + "PLAYLIST_ID", dynamicPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the dynamic playlist as soon as it's available.
                        if (saveAfterExpanding) savePlaylist(dynamicPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((actionPrefix + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to the given file.
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                savePlaylist(playlist, filename);
            } else if ((actionPrefix + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs queued intents one by one,
        // so a CANCEL queued there would only be seen after the running job ended.
        if (intent != null && (actionPrefix + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (fileOperation != null) fileOperation.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
