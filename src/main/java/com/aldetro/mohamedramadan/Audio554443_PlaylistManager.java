/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from any context without a service instance. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests read, so a load
 * must succeed before expand or save has anything to work on. ACTION_CANCEL is handled in
 * onStartCommand on the main thread, where it flags the loader or expander the worker may be
 * running.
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

public class Audio554443_PlaylistManager extends IntentService {

	/**
	 * getActionPrefix() is a static method returning a constant, so these initializers can use it
	 * in any field order. USER_PREFERENCES is the prefix without its trailing dot:
	 * "com.aldetro.mohamedramadan.Audio554443.PlaylistManager".
	 */
	public static final String
		ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD",
		ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND",
		ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
		EXTRA_FILENAME = "com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS = "com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS",
		EXTRA_FILES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = "com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID",
		
		EXTRA_MAX_AGE_MILLISECS = "com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS",
		
		USER_PREFERENCES = getActionPrefix().substring(
							0, getActionPrefix().length() - 1),
		PREF_STATUS = "STATUS",
		
		BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	
	/** Created in onCreate(). */
	private LocalBroadcastManager broadcastManager;
	
	/** Created in loadPlaylist() and savePlaylist(). */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Created in onHandleIntent() when expanding. */
	private volatile Playlist.PlaylistExpander expander;

	/** Set to true by onStartCommand() on ACTION_CANCEL. */
	private volatile boolean cancelled;
	
	/**
	 * Current step, read by broadcastError and the not-loaded broadcast for EXTRA_STATUS;
	 * setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared through getLoadedPlaylist and
	 * setLoadedPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;
	
	static public String getActionPrefix() {
		return "com.aldetro.mohamedramadan.Audio554443.PlaylistManager.";
	}
	/**
	 * Builds a load request with a zero max age, which makes loadPlaylist skip its staleness test
	 * and accept any readable playlist.
	 */
	static Intent createLoadIntent(Context context, String sourcePath) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio554443_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sourcePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // do not reload locally cached playlist
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. Only a
	 * cancellation leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String sourcePath, long cacheDuration) {
		Playlist playlist;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long loadStarted = System.currentTimeMillis();
				loader.load(this, sourcePath);
				// Age of the stored data measured against loader.timestamp. A timestamp later than
				// now gives a negative age, which also counts as stale. Example: with
				// cacheDuration 86400000, data 90000000 ms old is STALE and data 3600000 ms old is
				// FRESH.
				long elapsed = loadStarted - loader.timestamp;
				// A cancelled load returns null without touching the status, so onHandleIntent can
				// record CANCELLED_LOADING itself.
				if(loader.isCancelled() || loader.isFailed()) {
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// A cacheDuration of zero or less turns the age check off.
					if(cacheDuration > 0 && (elapsed < 0 || elapsed > cacheDuration)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException x) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException x) {
				x.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}
	/**
	 * Reads the status last written by setStatus, or UNKNOWN if nothing is stored. A stored string
	 * that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(USER_PREFERENCES, 
								MODE_PRIVATE);
		if(pref != null && pref.contains(PREF_STATUS)) {
			String sstatus = pref.getString(PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sstatus);
		}
		return status;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING. An IOException during save
	 * also falls through to ERROR_SAVING and an error broadcast. Success returns early after the
	 * SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch(IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Set the status before any broadcast, because the broadcast extras copy the field's current
	 * name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	private void broadcastSaved(String filename) {
		Intent makeintent = new Intent();
		makeintent.setAction(BROADCAST_PLAYLIST_SAVED);
		makeintent.addCategory(Intent.CATEGORY_DEFAULT);
		
		makeintent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(makeintent);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so within this process a later readStatus call
				// sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * EXTRA_STATUS carries the current status and tells receivers which step failed. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent makeintent = new Intent();
		makeintent.setAction(BROADCAST_ERROR);
		makeintent.addCategory(Intent.CATEGORY_DEFAULT);
		
		makeintent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			makeintent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			makeintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(makeintent);
	}
	
	
	/**
	 * IntentService needs a no-argument constructor; the name labels its worker thread.
	 */
	public Audio554443_PlaylistManager() {
		super("Audio554443_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled, and
		// so is an active expansion.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action. A null intent
	 * or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String sourcePath = intent.getStringExtra(EXTRA_FILENAME);
				long cacheDuration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if(sourcePath == null || "".equals(sourcePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourcePath, null);
				} else {
					Playlist playlist = loadPlaylist(sourcePath, cacheDuration);
					// A cancel from onStartCommand can arrive while loadPlaylist runs, so the flag
					// and both workers are checked afterwards. A cancel overrides whatever
					// loadPlaylist returned.
					if(cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
					   ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourcePath, null);
					} else {
						// Null here covers STALE, NOT_FOUND and ERROR_LOADING; the status extra
						// tells them apart.
						if(playlist == null) {
							Intent makeintent = new Intent();
							makeintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							makeintent.addCategory(Intent.CATEGORY_DEFAULT);
							makeintent.putExtra(EXTRA_STATUS, status.name());
							makeintent.putExtra(EXTRA_FILENAME, sourcePath);
							
							broadcastManager.sendBroadcast(makeintent);
						} else if(playlist != null) {
							Intent makeintent = new Intent();
							makeintent.setAction(BROADCAST_PLAYLIST_LOADED);
							makeintent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// Stored before the broadcast, so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							makeintent.putExtra(EXTRA_FILENAME, sourcePath);
							makeintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(makeintent);
						}
					}
				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last load or expansion; without one
				// it ends in ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				if(playlist != null) {
					final String playlistId = playlist.id;
					// Each of the four resource-id extras must name a string-array resource. Each
					// defaults to 0 when absent and is passed straight to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here. A null filename with the flag
					// set reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded_playlist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
							
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								// The expander gets the id and title through its constructor; the
								// other metadata is copied from the source playlist.
								expanded_playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(expanded_playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if(expanded_playlist != null) {
								Intent makeintent = new Intent();
								makeintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								makeintent.addCategory(Intent.CATEGORY_DEFAULT);
			
								// Replacing loadedPlaylist first lets broadcast receivers and a
								// later save use the expanded version.
								loadedPlaylist = expanded_playlist;
								makeintent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
								
								broadcastManager.sendBroadcast(makeintent);
							}
							// Saving runs in the same worker call, after the EXPANDED broadcast,
							// and moves the status on to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expanded_playlist, filename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * loader or expander the worker is still running. The cancel intent is still queued by
	 * super.onStartCommand, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
