/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with track arrays read from resources, and saving it back to a file. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static isLoading,
 * isExpanding and isSavingOrExpanding helpers can read progress from any ContextWrapper without
 * reaching the service. Results go out as local broadcasts carrying the file name, the playlist id
 * or the status name. The playlist is kept in a static field that EXPAND and SAVE work on, so LOAD
 * or setCurrentPlaylist must set it first, or EXPAND reports ERROR_EXPANDING and SAVE reports
 * ERROR_SAVING. A CANCEL intent is handled in onStartCommand on the main thread, where it flags
 * the running loader or expander.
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

public class Audio554448_PlaylistManager extends IntentService {
	    /**
	     * Actions use this prefix with the class tag in it, while the extras below use the shorter
	     * EXTRA_PREFIX, so receivers must match the two sets separately.
	     */
	    private static final String ACTION_PREFIX = "com.aldetro.mohamedramadan.Audio554448.PlaylistManager.";
	    private static final String EXTRA_PREFIX = "com.aldetro.mohamedramadan.PlaylistManager.";
	    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	    private static final String PREFS_NAME = "com.aldetro.mohamedramadan.Audio554448.PlaylistManager";
	    private static final String PREF_STATUS = "STATUS";
	    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	    /**
	     * Age limit used when a LOAD intent carries no max-age extra.
	     */
	    private static final long ONE_DAY_MILLISECS = 86400000L;
	    private LocalBroadcastManager broadcastManager;
	    /**
	     * Volatile because onStartCommand and onDestroy run on the main thread while
	     * onHandleIntent writes these fields on the worker thread.
	     */
	    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    private volatile boolean cancelled;
	    /**
	     * Static, so it is shared by every instance and outlives a destroyed service within the
	     * process. LOAD and EXPAND replace it on success, and setCurrentPlaylist can replace it
	     * from outside.
	     */
	    private static Playlist currentPlaylist;
	    private volatile Playlist.PlaylistLoader loader;
	    private volatile Playlist.PlaylistExpander expander;

	    /**
	     * Sets a max age of 0, which loadPlaylist treats as no limit, so a file of any age is
	     * read. A LOAD intent built without this extra gets the one-day limit instead.
	     */
	    static Intent createLoadIntent(Context context, String fileName) {
	        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554448_PlaylistManager.class);
	        intent.putExtra(EXTRA_FILENAME, fileName);
	        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	        return intent;
	    }

	    public Audio554448_PlaylistManager() {
	        super("Audio554448_PlaylistManager");
	    }

	    /**
	     * Returns null for a stale, missing, unreadable or cancelled file. The reason is left in
	     * status, which the not-loaded broadcast reports. On a cancelled load no status is written
	     * here, and onHandleIntent sets CANCELLED_LOADING.
	     */
	    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
	        Playlist playlist = null;
	        // Kept in the field, not a local, so onStartCommand and onDestroy can cancel it from
	        // the main thread while load() runs.
	        this.loader = new Playlist.PlaylistLoader();
	        if (this.loader != null) {
	            try {
	                long now = System.currentTimeMillis();
	                this.loader.load(this, fileName);
	                if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
	                    long age = now - this.loader.timestamp;
	                    // Age is measured against the time before load(). With a one-day limit, a
	                    // file written 2 hours ago (age 7200000) is read, while one written 25
	                    // hours ago (age 90000000) is STALE. A negative age, meaning a
	                    // modification time in the future, also counts as STALE unless the limit
	                    // is 0 or less.
	                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
	                        playlist = this.loader.toPlaylist(this);
	                        updateStatus(PlaylistStatus.FRESH);
	                        // Hands the playlist to AudioService before onHandleIntent checks for
	                        // cancellation.
	                        AudioService.onPlaylistLoaded(playlist);
	                    } else {
	                        updateStatus(PlaylistStatus.STALE);
	                    }
	                } else if (!this.loader.isCancelled()) {
	                    updateStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            } catch (FileNotFoundException e) {
	                updateStatus(PlaylistStatus.NOT_FOUND);
	            } catch (IOException e) {
	                e.printStackTrace();
	                updateStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }

	        return playlist;
	    }

	    /**
	     * Returns UNKNOWN when nothing was ever stored. A stored string that names no constant
	     * makes Enum.valueOf throw IllegalArgumentException.
	     */
	    static PlaylistStatus readStatus(ContextWrapper wrapper) {
	        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
	        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
	        if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS))) {
	            savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	        }
	        return savedStatus;
	    }

	    public static String getActionPrefix() {
	        return ACTION_PREFIX;
	    }

		static void setCurrentPlaylist(Playlist playlist) {
	        currentPlaylist = playlist;
	    }

	    /**
	     * A null playlist, a null file name or an empty file name skips the save and ends in
	     * ERROR_SAVING with an error broadcast, as an IOException does. Only a completed save
	     * broadcasts PLAYLIST_SAVED.
	     */
	    private void savePlaylist(Playlist playlist, String fileName) {
	        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
	            updateStatus(PlaylistStatus.SAVING);
	            // The loader is stored in the field while saving, but onDestroy does not cancel it
	            // while status is SAVING, so a save in progress is not marked cancelled.
	            this.loader = new Playlist.PlaylistLoader(playlist);
	            if (this.loader == null) {
	                return;
	            }
	            try {
	                this.loader.save(this, fileName);
	                updateStatus(PlaylistStatus.SAVED);
	                broadcastSaved(fileName);
	                return;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        updateStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(fileName, null);
	    }

	    /**
	     * Must run before broadcastError, which reads this.status into the intent. commit() writes
	     * synchronously, so the static readers see the new value as soon as this returns.
	     */
	    private void updateStatus(PlaylistStatus newStatus) {
	        this.status = newStatus;
	        persistStatus(PREF_STATUS, newStatus);
	    }

	    private void broadcastSaved(String fileName) {
	        Intent intent = new Intent();
	        intent.setAction(ACTION_PLAYLIST_SAVED);
	        intent.addCategory("android.intent.category.DEFAULT");
	        intent.putExtra(EXTRA_FILENAME, fileName);
	        this.broadcastManager.sendBroadcast(intent);
	    }

	    private void persistStatus(String key, PlaylistStatus value) {
	        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
	        if (sharedPreferences != null) {
	            SharedPreferences.Editor editor = sharedPreferences.edit();
	            if (editor != null) {
	                editor.putString(key, value.name());
	                editor.commit();
	            }
	        }
	    }

	    /**
	     * Either id may be null and is then left out of the intent. The status extra is always
	     * present.
	     */
	    private void broadcastError(String fileName, String playlistId) {
	        Intent intent = new Intent();
	        intent.setAction(ACTION_ERROR);
	        intent.addCategory("android.intent.category.DEFAULT");
	        intent.putExtra(EXTRA_STATUS, this.status.name());
	        if (fileName != null) {
	            intent.putExtra(EXTRA_FILENAME, fileName);
	        }
	        if (playlistId != null) {
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }
	        this.broadcastManager.sendBroadcast(intent);
	    }

	    static Playlist getCurrentPlaylist() {
	        return currentPlaylist;
	    }

	    static boolean isExpanding(ContextWrapper wrapper) {
	        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	    }

	    static boolean isLoading(ContextWrapper wrapper) {
	        PlaylistStatus savedStatus = readStatus(wrapper);
	        // EXPANDING counts as loading too, so a caller polling this sees no gap between a load
	        // and the expansion that follows it.
	        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
	    }

	    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
	        PlaylistStatus savedStatus = readStatus(wrapper);
	        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
	    }

	    public void onCreate() {
	        super.onCreate();
	        // Created here, not in the constructor, because a Context is only usable once onCreate
	        // runs.
	        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	    }

	    public void onDestroy() {
	    	// A loader that is running or pending is cancelled by setting its state directly. This
	    	// is skipped while saving, so destroying the service does not flag a save that is
	    	// being written.
	    	if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
	            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
	            this.expander.cancel();
	        }
	        super.onDestroy();
	    }

	    /**
	     * Runs on the single IntentService worker thread, so intents are handled one at a time in
	     * arrival order.
	     */
	    protected void onHandleIntent(Intent intent) {
	        if (intent == null) {
	            return;
	        }
	        String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            // Set before the file name is checked so isLoading reports true from the start. A
	            // null or empty name then turns it straight into ERROR_LOADING.
	            updateStatus(PlaylistStatus.LOADING);
	            String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
	            if ((fileName == null) || ("".equals(fileName))) {
	                updateStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(fileName, null);
	                return;
	            }
	            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
	            // Checked after loadPlaylist returns, so a playlist read just before a cancel is
	            // dropped and the error broadcast carries CANCELLED_LOADING. The cancelled flag is
	            // never cleared in this class, so once it is set, every later LOAD on this
	            // instance ends here.
	            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
	                updateStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(fileName, null);
	                return;
	            }
	            if (playlist != null) {
	                if (playlist != null) {
	                    Intent loadedIntent = new Intent();
	                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
	                    loadedIntent.addCategory("android.intent.category.DEFAULT");
	                    currentPlaylist = playlist;
	                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
	                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    this.broadcastManager.sendBroadcast(loadedIntent);
	                }
	            } else {
	                Intent notLoadedIntent = new Intent();
	                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
	                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
	                // ERROR_LOADING, so receivers can tell why nothing was loaded.
	                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
	                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
	                this.broadcastManager.sendBroadcast(notLoadedIntent);
	            }
	            return;
	        } else if (ACTION_EXPAND.equals(action)) {
	            updateStatus(PlaylistStatus.EXPANDING);
	            Playlist expanded = null;
	            Playlist playlist = currentPlaylist;
	            String[] files = null;
	            String titles[] = null;
	            String descriptions[] = null;
	            String trackTypes[] = null;
	            if (playlist != null) {
	                String playlistId = playlist.id;
	                // Missing resource-id extras default to 0, and each id is passed to
	                // getStringArray as is.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // A missing file name is null, which is not "", so saving still follows the
	                // boolean extra. savePlaylist then rejects the null name with ERROR_SAVING.
	                // For example, a null name with the flag true gives EXPANDED and then
	                // ERROR_SAVING.
	                boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                if (this.cancelled) {
	                    // Returns at once, so the checks below do not report a second result
	                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
	                } else if (playlist != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
	                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                        if (this.expander != null) {
	                            files = resources.getStringArray(filesResId);
	                            titles = resources.getStringArray(titlesResId);
	                            descriptions = resources.getStringArray(descriptionsResId);
	                            trackTypes = resources.getStringArray(trackTypesResId);
	                            // Metadata is copied from the current playlist, so the expanded
	                            // playlist keeps its description, author, category and artwork and
	                            // only the tracks come from the arrays.
	                            this.expander.description = playlist.description;
	                            this.expander.author = playlist.author;
	                            this.expander.category = playlist.category;
	                            this.expander.artwork = playlist.artwork;
	                            expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
	                        }
	                    }
	                }
	                // Catches a cancel that arrived during expand(), after the early cancelled
	                // check above had passed.
	                if ((this.expander != null) && (this.expander.isCancelled())) {
	                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                }
	                if (expanded != null) {
	                    updateStatus(PlaylistStatus.EXPANDED);
	                    // AudioService gets the playlist as it was before expansion, while the
	                    // broadcast and currentPlaylist get the expanded one.
	                    AudioService.onPlaylistExpanded(playlist);
	                    if (expanded != null) {
	                        Intent expandedIntent = new Intent();
	                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                        expandedIntent.addCategory("android.intent.category.DEFAULT");
	                        currentPlaylist = expanded;
	                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                        this.broadcastManager.sendBroadcast(expandedIntent);
	                    }
	                    if (saveAfterExpanding) {
	                        savePlaylist(expanded, fileName);
	                    }
	                } else {
	                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                }
	            } else {
	                updateStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }

	        } else if (ACTION_SAVE.equals(action)) {
	            // Set here as well so that a null playlist or file name, which savePlaylist
	            // rejects without setting SAVING, still passes through SAVING before ERROR_SAVING.
	            updateStatus(PlaylistStatus.SAVING);
	            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	            return;
	        } else {
	            // CANCEL has already done its work in onStartCommand, so it only reaches here to
	            // be consumed from the queue.
	            if (ACTION_CANCEL.equals(action)) {
	                return;
	            }
	        }
	    }

	    /**
	     * Runs on the main thread before the intent is queued, which is the only way a cancel can
	     * reach a loader or expander that the worker thread is busy with. stopSelf() then ends the
	     * service once the flags are set.
	     */
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
	            this.cancelled = true;
	            if (this.loader != null) {
	                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (this.expander != null) {
	                this.expander.cancel();
	            }
	            stopSelf();
	        }
	        return super.onStartCommand(intent, flags, startId);
	    }
	}
