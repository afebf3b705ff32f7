/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * to in-process receivers through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static queries such as getStatus and isExpanding can read
 * it without a service instance. The current playlist lives in a static field shared by all
 * instances; EXPAND and SAVE act on it, so a LOAD or setLoadedPlaylist must come first. CANCEL is
 * handled in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
 */
package com.aldetro.mohamedramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554450_PlaylistManager extends IntentService {
	/**
	 * The trailing dot is stripped to form the preferences file name,
	 * "com.aldetro.mohamedramadan.Audio554450.PlaylistManager". getStatus and persistStatus must
	 * derive it the same way.
	 */
	private final static String actionPrefix = "com.aldetro.mohamedramadan.Audio554450.PlaylistManager.";
	/**
	 * Action strings are private, so other code builds intents through helpers such as
	 * createLoadIntent.
	 */
	private final static String LOAD = actionPrefix + "action.LOAD";
	private final static String SAVE = actionPrefix + "action.SAVE";
	private final static String CANCEL = actionPrefix + "action.CANCEL";
	private final static String EXPAND = actionPrefix + "action.EXPAND";
	static final String FILENAME = "com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MILLISECS = "com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PLAYLIST_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID";
	static final String SAVE_AFTER_EXPANDING = "com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String STATUS = "com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS";
	/**
	 * Broadcast actions are public so receivers outside this class can register for them.
	 */
	public final static String PLAYLIST_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public final static String ERROR_BROADCAST = actionPrefix + "broadcast.ERROR";
	private LocalBroadcastManager broadcaster;
	/**
	 * storage and expander are written by the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; it holds the last loaded or expanded playlist.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;
			
	public Audio554450_PlaylistManager() {
		super("Audio554450_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio554450_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and its age fits the
	 * limit; otherwise it returns null and leaves the reason in status. For example, with a limit
	 * of 86400000 and a stored timestamp 100000 ms before moment, age is 100000, so the playlist
	 * is FRESH. A timestamp later than moment gives a negative age and STALE. A cancelled load
	 * sets no status here; the caller detects it.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeInMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long moment = System.currentTimeMillis();
				storage.load(this, filename);
				if ((!storage.isCancelled()) && (!storage.isFailed())) {
					long age = moment - storage.timestamp;
					if ((maxAgeInMillisecs <= 0)
							|| ((age >= 0) && (age <= maxAgeInMillisecs))) {
						playlist = storage.toPlaylist(this);				
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// the playlist is older than the specified 
						// maxAgeInMillisecs. Set PlaylistStatus to "stale"
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.isFailed()) {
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
	 * Reads the persisted status, giving UNKNOWN when nothing was stored yet. The stored string
	 * must be a PlaylistStatus name, as persistStatus writes, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = 
			context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), 
					MODE_PRIVATE);
		if ((pref != null) && (pref.contains("STATUS")))
			status = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the status moves from SAVING to SAVED before the saved broadcast, or to
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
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
	 * The field is set before persisting, and broadcastError reads it, so setStatus must run
	 * before each broadcastError call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(
				actionPrefix.substring(0, actionPrefix.length() - 1), MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value once setStatus
				// returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; null filename
	 * or ID extras are omitted.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null)
        	intent.putExtra(FILENAME, filename);
        if (playlistID != null)
        	intent.putExtra(PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * The static helpers read the persisted status, so they work from any component holding a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is cancelled through its state, but not while saving, so a
		// save in progress runs to the end.
		if ((status != PlaylistStatus.SAVING) && (storage != null) 
				&& (storage.isPending() || storage.isRunning())) {
			// notify the loading thread to stop processing,
			// but not while saving
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			boolean saveAfterExpanding = false;
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(
						MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation can arrive through the CANCEL flag, the loader state or the
					// expander, so all three are checked after loading.
					if (cancelled || ((storage != null) && (storage.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						// loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
							    broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							    // Stored before broadcasting so receivers calling
							    // getLoadedPlaylist get this playlist.
							    loadedPlaylist = playlist;
							    broadcast.putExtra(Audio554450_PlaylistManager.FILENAME, filename);
							    broadcast.putExtra(Audio554450_PlaylistManager.PLAYLIST_ID, loadedPlaylist.id);
							    broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// no playlist could be loaded
							Intent broadcast = new Intent();
						    broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    // status here holds what loadPlaylist set: STALE, NOT_FOUND or
						    // ERROR_LOADING.
						    broadcast.putExtra(STATUS, status.name());
						    broadcast.putExtra(FILENAME, filename);
						    broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the shared playlist, used for the rest of this branch.
				Playlist loadedPlaylist = Audio554450_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistID = loadedPlaylist.id;
					// Each of the four IDs is passed to getStringArray, so the caller must give
					// all four as string-array resources.
					int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this test, so saving then ends in ERROR_SAVING inside
					// savePlaylist.
					if ((!"".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)))
						saveAfterExpanding = true;
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before expansion starts ends this branch with no
					// expander built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if ((loadedPlaylist != null) && (getResources() != null)) {
									expander = new Playlist.PlaylistExpander(loadedPlaylist.id, 
											loadedPlaylist.title);				
										if (expander != null) {
											String[] files = getResources().getStringArray(filesResID);
											String[] titles = getResources().getStringArray(titlesResID);
											String[] descriptions = getResources().getStringArray(descriptionsResID);
											String[] trackTypes = getResources().getStringArray(trackTypesResID);				
											expander.author = loadedPlaylist.author;
											expander.category = loadedPlaylist.category;
											expander.description = loadedPlaylist.description;
											expander.artwork = loadedPlaylist.artwork;
											// The expanded playlist keeps the loaded playlist's
											// id, title, author, category, description and artwork
											// and takes its tracks from the four arrays.
											expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
										}
								}
					}
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the pre-expansion playlist, since the static
							// field is replaced only below.
							AudioService.onPlaylistExpanded(loadedPlaylist);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
						    broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    // Replacing the shared playlist makes a later SAVE write the expanded
						    // version.
						    Audio554450_PlaylistManager.loadedPlaylist = expandedPlaylist;
						    broadcast.putExtra(Audio554450_PlaylistManager.PLAYLIST_ID, expandedPlaylist.id);
						    broadcaster.sendBroadcast(broadcast);
						}
						// Saving comes after the expanded broadcast, so the status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if ((saveAfterExpanding) && (expandedPlaylist != null))
							savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (SAVE.equals(action)) {
				// Saves whatever the shared playlist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy with an earlier intent. stopSelf leads to onDestroy, which cancels
		// again.
		if (intent != null) {
			if (CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();				
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
