/*
 * Loads, expands and saves playlists on an IntentService worker thread, storing each step's status
 * in shared preferences and reporting each outcome through local broadcasts. A load reads a file
 * through Playlist.PlaylistLoader, applies an age limit and makes the result the static current
 * playlist. An expand builds a new playlist from that current playlist plus four string-array
 * resources, and can then save it. A save writes the current playlist to a file. Cancel requests
 * are handled on the main thread in onStartCommand, which sets volatile fields that the worker
 * checks after each long step; the static query methods read the stored status without binding to
 * the service.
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

public class Audio554439_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as no limit, so the file is accepted
	 * however old it is. An intent that lacks the extra gets the one-day default in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context callingContext, String loadFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, callingContext, Audio554439_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled. A failure
	 * sets ERROR_LOADING; after a cancellation the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String Filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The start time is taken before loading, so age is measured from the file's
				// timestamp to the moment this load began. For example, a timestamp one hour
				// before start gives an age of 3,600,000 ms, which passes a one-day limit; a
				// timestamp in the future gives a negative age and counts as stale whenever a
				// limit is set.
				long startTime = System.currentTimeMillis();
				fileLoader.load(this, Filename);
				if (!fileLoader.isCancelled()
						&& !fileLoader.isFailed() ) {
					long age = startTime - fileLoader.timestamp;
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Reached only for a fresh file; AudioService is told before
						// onHandleIntent broadcasts the result.
						playlist = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. The stored string is turned back
	 * into the enum with valueOf, which throws if the name is not a current constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * The field is static, so it outlives any one service instance while the process lives; expand
	 * and save both act on it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio554439_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException falls through to the same lines, because only
	 * success returns early.
	 */
	private void savePlaylist(Playlist playlist, String Filename) {
		if (playlist != null
				&& Filename != null
				&& !"".equals(Filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, Filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(Filename);
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(Filename, null);
	}
	
	/**
	 * The field supplies the status extras in broadcasts, and the stored copy supplies the static
	 * queries, so both are updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcintent = new Intent();
		bcintent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcintent.addCategory(Intent.CATEGORY_DEFAULT);
		bcintent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcintent);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so a readStatus call from another component sees the new
		// value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent bcintent = new Intent();
		bcintent.setAction(BROADCAST_ERROR);
		bcintent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failure status before calling this.
		bcintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcintent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	
	/**
	 * Both helpers read the persisted status, so they work from any component without a reference
	 * to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The worker sends every broadcast through this manager, and onCreate runs before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone during SAVING, so a save already in progress is not interrupted;
		// an expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String Filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, and applies only
				// when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (Filename == null
						|| "".equals(Filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(Filename, null); 
				} else {
					Playlist playlist = loadPlaylist(Filename, maxAgeMillis);
					// Cancellation is checked first, so a cancel that arrives after loading
					// finished still reports CANCELLED_LOADING.
					if (cancelled
							|| (fileLoader != null
										&& fileLoader.isCancelled())
							|| (expander != null
										&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(Filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcintent = new Intent();
							bcintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcintent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before broadcasting, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							bcintent.putExtra(EXTRA_FILENAME, Filename);
							bcintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcintent);
						}
					} else {
						Intent bcintent = new Intent();
						bcintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here explains the failure, for example NOT_FOUND or STALE as
						// set by loadPlaylist.
						bcintent.putExtra(EXTRA_STATUS, status.name());
						bcintent.putExtra(EXTRA_FILENAME, Filename);
						broadcastManager.sendBroadcast(bcintent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The source is read once, and its metadata is copied onto the expander so that
				// the built playlist keeps it.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// Each id defaults to 0 when absent, which is not a valid resource, so callers
				// supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String Filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean shouldSave = false;
				// A null filename passes this check, so shouldSave can be true; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(Filename)) {
					shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = source.author;
							expander.category = source.category;
							expander.description = source.description;
							expander.artwork = source.artwork;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation during expansion is checked before the result is used, so a
				// cancelled expand never replaces currentPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while currentPlaylist becomes the
					// expanded one.
					AudioService.onPlaylistExpanded(source);
					if (playlist != null) {
						Intent bcintent = new Intent();
						bcintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcintent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcintent);
					}
					// Saving happens after the EXPANDED broadcast, so the stored status moves on
					// from EXPANDED to SAVING.
					if (shouldSave) {
						savePlaylist(playlist, Filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then overwrites it with SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String Filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, Filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio554439_PlaylistManager() {
		super(Audio554439_PlaylistManager.class.getSimpleName());
	}
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX =
			"com.aldetro.mohamedramadan.Audio554439.PlaylistManager.";
	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX
		 + "broadcast.";
	private static final String EXTRA_PREFIX =
			"com.aldetro.mohamedramadan.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD =
			ACTION_PREFIX
		 + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX
		 + "action.EXPAND";
	public static final String ACTION_SAVE =
				ACTION_PREFIX
		 + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX
		 + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String KEY_STATUS = "STATUS";
	// the action prefix without its trailing dot
	public static final String SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/**
	 * These fields are written on the main thread by cancel handling and onDestroy and read on the
	 * worker, so they are volatile; cancelled is never reset within an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Shared by every instance and left unchanged by onDestroy, so a later expand or save works on
	 * the playlist from the last successful load or expand.
	 */
	private static Playlist currentPlaylist;
}
