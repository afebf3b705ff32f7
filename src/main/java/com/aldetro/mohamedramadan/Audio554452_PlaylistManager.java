/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send intents carrying an action and
 * extras. onHandleIntent dispatches them to loadPlaylist, the expand branch or savePlaylist, and
 * each step records a PlaylistStatus both in the volatile field and in shared preferences, so
 * other components can poll it through readStatus and the is helpers. A cancel intent is caught in
 * onStartCommand on the main thread, which sets the shared cancelled flag and cancels the current
 * loader or expander so the worker sees it. The static loadedPlaylist holds the last loaded or
 * expanded playlist, which expand and save read.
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

public class Audio554452_PlaylistManager extends IntentService
{
    /**
     * Custom Broadcast actions.
     */
    private static final String ACTION_PREFIX = "com.aldetro.mohamedramadan.Audio554452.PlaylistManager.";
    /**
     * Actions accepted by onHandleIntent; each is the shared prefix plus a suffix, so senders must
     * use these exact strings.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process that
     * are registered for these exact actions get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Keys for passing parameters into commands and extracting them
     * from the Intent inside onHandleIntent.
     */
    private static final String EXTRA_PREFIX = "com.aldetro.mohamedramadan.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions, so they cannot be built from
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX +"extra.STATUS";

    /**
     * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread;
     * volatile so a cancel there reaches the loader or expander now in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand for a cancel intent; a new service instance starts with false.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirror of the last setStatus value, read by broadcastError and by the not-loaded broadcast
     * to report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Strips the trailing dot, so the preferences file is
     * "com.aldetro.mohamedramadan.Audio554452.PlaylistManager". readStatus must use this same name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.replaceAll("\\.$", "");
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; written by the broadcast helpers and setLoadedPlaylist, read by expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns the prefix with its trailing dot, so receivers can build action names such as the
     * prefix plus "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audio554452_PlaylistManager()
    {
        super("Audio554452_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any file read without error
     * is accepted; without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent load_intent = new Intent(Audio554452_PlaylistManager.ACTION_LOAD, null, context, Audio554452_PlaylistManager.class);
        load_intent.putExtra(Audio554452_PlaylistManager.EXTRA_FILENAME, filename);
        load_intent.putExtra(Audio554452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return load_intent;
    }

    /**
     * Returns a Playlist only when the read finished without cancel or failure and the stored
     * timestamp is young enough; otherwise returns null and leaves the reason in status, with
     * FileNotFoundException giving NOT_FOUND and other IOExceptions ERROR_LOADING.
     */
    private Playlist loadPlaylist(String srcFilename, long maxAgeMilliSecs)
    {
        // Stored in the field before reading starts so a cancel from the main thread can mark this
        // loader cancelled mid-read.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        
        if (loader == null)
        {
            return playlist;
        }
        
        try
        {
            long loadStartTime = System.currentTimeMillis();

            loader.load(this, srcFilename);

            // A cancelled load leaves playlist null and status unchanged, so the caller still sees
            // LOADING. A failed load sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed())
            {
                long ageMilliSecs;

                // Age is load start minus the saved timestamp: start 10000 and timestamp 4000 give
                // 6000, accepted against a max of 86400000. A negative age, from a timestamp later
                // than load start, is rejected unless max age is 0 or less.
                ageMilliSecs = loadStartTime - loader.timestamp;
                if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs))
                {
                    // load playlist as we have no age requirement or we have a valid age which falls within our required limit
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    // Stale data is dropped: playlist stays null, so onHandleIntent sends the
                    // not-loaded broadcast carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Writes playlist through a PlaylistLoader that wraps it and ends in SAVED or ERROR_SAVING; a
     * null playlist or null or empty name fails at once without any write.
     */
    private void savePlaylist(Playlist playlist, String destFilename)
    {
        if (playlist == null || destFilename == null || "".equals(destFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destFilename, null);
            return;
        }

        // SAVING is stored before the loader field is replaced, and onDestroy does not cancel the
        // loader while status is SAVING, so destruction lets the write finish.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }
        
        try
        {
            loader.save(this, destFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(destFilename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destFilename, null);
        }
    }

    /**
     * Keeps the in-memory value and the persisted one in step, so readStatus in another component
     * sees each transition.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus(PREF_STATUS, value);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        // Save in shared prefs.
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on this thread, so the value is stored before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise turns the stored enum name back into
     * a PlaylistStatus with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (pref != null && pref.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks read the last stored status, not whether a command is actually running at the
     * moment.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // One manager per service instance; every result broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A pending or running load is cancelled unless a save is under way, and any active
        // expansion is cancelled, so worker code can stop once the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so readers see the attempt
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String srcFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* 1 day, 24 hours, 1440 minutes, 86400 seconds */);

                if (srcFilename == null || "".equals(srcFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(srcFilename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(srcFilename, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // successful read still reports CANCELLED_LOADING and the playlist is not
                    // broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
                    {
                        // Loading was cancelled, either through ACTION_CANCEL or by onDestroy.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(srcFilename, null);
                    }
                    else if (playlist == null)
                    {
                        // The status extra carries the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, srcFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        // Sending this broadcast also stores the playlist as the static loaded one
                        // for later expand and save commands.
                        broadcastLoadedPlaylist(playlist, srcFilename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion builds a new playlist from the last loaded or expanded one plus four
                // string-array resources named by ids in the extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = getLoadedPlaylist();

                if (loadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                Playlist playlist = null;
                
                // Each id has to name a string-array resource; 0 is the value used when the extra
                // is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME); // null | "" | valid playlist filename
                // Saving needs the flag and a non-empty filename; a null filename passes this test
                // and is then turned down by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // Taken before expanding so every error broadcast below can name the source
                // playlist.
                String playlistId = loadedPlaylist.id;

                if (cancelled)
                {
                    // Expanding was cancelled before it started.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (loadedPlaylist != null)
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        // Stored in the field before expand runs so a cancel can stop it; the
                        // metadata copied next keeps description, author, category and artwork on
                        // the expanded playlist.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null)
                        {
                            // Get arrays of files, titles and descriptions
                            // and populate the playlist with metadata items
                            // based on them
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            expander.artwork = loadedPlaylist.artwork;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand wins over any result; only a non-null built playlist
                // counts as success.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the local loadedPlaylist, the source;
                    // broadcastExpandedPlaylist then replaces the static playlist with the
                    // expanded result.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    broadcastExpandedPlaylist(playlist);
                    if (saveAfterExpanding)
                    {
                        // Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
                        // each with its own broadcast after the expanded one.
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist was last loaded or expanded; if there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist loadedPlaylist = getLoadedPlaylist();

                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    { 
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread before the intent is queued, so a cancel takes
                // effect while the worker is still busy with an earlier command.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // pending or running.
                stopSelf(); // Stop the service itself.
            }
        }
        
        // Passing through to IntentService queues every intent, cancel included, for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    /**
     * Lets other code seed or clear the playlist that expand and save work from.
     */
    static void setLoadedPlaylist(Playlist value)
    {
        loadedPlaylist = value;
    }
    
    private void broadcastLoadedPlaylist(Playlist playlist, String srcFilename)
    {
        if (playlist != null)
        {
            Intent loadedPlaylistIntent = new Intent();
            loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver that calls getLoadedPlaylist gets this
            // playlist.
            loadedPlaylist = playlist;
            loadedPlaylistIntent.putExtra(EXTRA_FILENAME, srcFilename);
            loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedPlaylistIntent);
        }
    }
    
    private void broadcastExpandedPlaylist(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every failure and cancel path uses this one action, and the status extra taken from the
     * current status tells the cases apart, so setStatus must run first. Filename and playlist id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
