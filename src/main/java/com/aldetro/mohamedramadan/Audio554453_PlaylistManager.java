/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the result in a
 * static field that other classes read and replace. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from four string-array resources with Playlist.PlaylistExpander, and SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so readStatus and the is* helpers can query progress from any context.
 * Outcomes go out as local broadcasts whose action names start with getActionPrefix. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach the loader and expander while a
 * job is still running.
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

public class Audio554453_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it, and setCurrentPlaylist lets other classes replace it directly.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the NOT_LOADED broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of each load and save, and expander at each expansion; volatile so
     * onStartCommand and onDestroy see the object the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set, it stays true for the life of this service instance, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio554453_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio554453_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio554453_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling CANCEL here rather than in onHandleIntent matters because intents are queued
        // behind the running job; this path marks the active loader and expander at once and stops
        // the service. The intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        if ((intent != null) && "com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left alone while SAVING, so destroying the service
        // does not mark a write in progress as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
            final String action = intent.getAction();
            if ("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME");
                // Defaults to a maximum age of one day
                final long maxAgeMillis = intent.getLongExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // The error broadcast carries no filename here, because broadcastError skips a
                // null filename.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns because a CANCEL can arrive while it runs; a
                // playlist that did load is then discarded. An expander left over from an earlier
                // EXPAND also counts if it was cancelled.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means loadPlaylist has already set STALE, NOT_FOUND or
                // ERROR_LOADING, and that status goes out with the NOT_LOADED broadcast.
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a prior successful LOAD or a setCurrentPlaylist call. The local
                // copy keeps the job on one playlist even if the static field changes meanwhile.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = initialPlaylist.id;
                Playlist expandedPlaylist = null;
                final int filesResId = intent.getIntExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test; savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                } else if (initialPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the initial id and title, and the fields copied
                        // below carry the remaining metadata over, so the expanded playlist keeps
                        // them.
                        expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = initialPlaylist.description;
                            expander.author = initialPlaylist.author;
                            expander.artwork = initialPlaylist.artwork;
                            expander.category = initialPlaylist.category;
                            expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The expander may be cancelled from onStartCommand while expand runs.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // AudioService is handed the playlist from before expansion, and this happens
                // before currentPlaylist is replaced.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(initialPlaylist);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // Saving runs after the EXPANDED broadcast, so status then moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            if ("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // broadcasts ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            if ("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an IOException. Each
     * case sets its own status, except cancellation, which leaves LOADING for onHandleIntent to
     * turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filenameToLoad, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so that the age is measured from when loading began, not from
                // when it finished.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filenameToLoad);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // For example, with the one-day default of 86400000 and a timestamp two days
                // before startTime, the age is 172800000, which exceeds the limit and gives STALE.
                // A negative age, meaning a timestamp after startTime, is also stale. A
                // maxAgeMillis of zero or less skips the check.
                long playlistAgeMillis = (startTime - loader.timestamp);
                if ((maxAgeMillis > 0) &&
                        ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // AudioService hears of the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Success returns early after the SAVED broadcast. Every other path, including a null
     * playlist, a null or empty filename, or an IOException, falls through to ERROR_SAVING.
     * Replacing loader here is why onDestroy checks for SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is written through to preferences, so readStatus in another component
     * sees it right away.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", this.status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.aldetro.mohamedramadan.Audio554453.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, which is acceptable here because callers run on the
                // worker thread.
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * STATUS is always included, while filename and playlist id are added only when non-null, so
     * receivers must allow for either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The max age of zero disables the staleness check in loadPlaylist, so a file of any age
     * loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(
                "com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.LOAD",
                null,
                context,
                Audio554453_PlaylistManager.class);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.aldetro.mohamedramadan.Audio554453.PlaylistManager.";
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.aldetro.mohamedramadan.Audio554453.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        if ((prefs != null) && prefs.contains("STATUS")) {
            returnStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

}
