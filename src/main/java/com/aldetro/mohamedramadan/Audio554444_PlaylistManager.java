/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the work by intent action.
 * LOAD reads a file through Playlist.PlaylistLoader, EXPAND builds a new playlist from the static
 * current playlist plus four string-array resources, and SAVE writes the current playlist to a
 * file. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can query progress through readStatus and the is...
 * helpers without binding. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and expand and save read it, so it must be set first. CANCEL is acted on in
 * onStartCommand, which flags the service and any loader or expander and then stops the service.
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

public class Audio554444_PlaylistManager extends IntentService {
	private static final String BASE_NAME =
			"com.aldetro.mohamedramadan.Audio554444.PlaylistManager";
	/**
	 * Every action starts with BASE_NAME plus ".action.", and every broadcast starts with
	 * BASE_NAME plus ".broadcast", so both begin with the prefix that getActionPrefix returns.
	 */
	private static final String ACTION_PREFIX = BASE_NAME + ".action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	static final String BROADCAST_ACTION_PREFIX = BASE_NAME + ".broadcast";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
	
	// extras use a base name without the "Audio554444" part
	private static final String EXTRA_BASE =
			"com.aldetro.mohamedramadan.PlaylistManager";
	static final String EXTRA_PART = ".extra.";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + EXTRA_PART + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + EXTRA_PART + "FILES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_BASE + EXTRA_PART + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + EXTRA_PART + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + EXTRA_PART + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + EXTRA_PART + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_BASE + EXTRA_PART + "STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + EXTRA_PART + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + EXTRA_PART + "TRACK_TYPES_RES_ID";

	/**
	 * The status is stored in this preference file as the enum constant's name under
	 * STATUS_PREF_KEY.
	 */
	private static final String PLAYLIST_MANAGER_PREF_NAME = BASE_NAME;
	private static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Written by onStartCommand and read by the worker thread in onHandleIntent. Nothing resets it
	 * to false, so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned by the worker and read by onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Holds the value from the most recent setStatus. broadcastError reads this field, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return BASE_NAME + ".";
	}
	
	public Audio554444_PlaylistManager() {
		super("Audio554444_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. An intent that
	 * lacks this extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio554444_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status comes from preferences, so a state recorded by a service instance that has since
	 * stopped is still returned.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. If the
	 * loader is cancelled, the status stays as the caller set it; if it flags an error without
	 * throwing, the status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();	//for cancellation support
		if (loader != null) {
			try {
				// Taken before load(), so age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// && binds tighter than ||. With a 24-hour limit of 86,400,000 ms, an age of
					// 90,000,000 ms counts as STALE. A negative age, meaning timestamp is later
					// than now, also counts as stale.
					if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks the
						// cancellation flags and before it assigns currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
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
	 * Returns UNKNOWN when nothing has been stored yet. A stored name must match a PlaylistStatus
	 * constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_PREF_KEY)) {
				String statusName = sharedPrefs.getString(STATUS_PREF_KEY,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * Lets other code seed the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the disk write and reports ERROR_SAVING.
	 * ok then doubles as the success flag, so an IOException takes the same error path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean ok =
				playlist != null && fileName != null && !"".equals(fileName);
		if (ok) {
			// On the EXPAND path this replaces EXPANDED with SAVING, which also makes onDestroy
			// leave the loader alone while the write runs.
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field means onStartCommand and onDestroy act on this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field update and the persisted value always change together, so in-process readers and
	 * readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is in preferences by the time
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * A null fileName or playlistId is left out of the intent rather than sent as an empty extra.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this instance, which the service lifecycle creates
		// before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is only marked cancelled when it is still pending or running, and never while
		// saving.
		if (status != PlaylistStatus.SAVING
				&& (loader != null && (loader.isPending()
										|| loader.isRunning()))) {
			// The state is set directly, the same way onStartCommand does it, rather than through
			// a method call.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the file name is checked, so an empty name passes
				// through LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {	//if a fileName is given
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and wins over a loaded
					// result, so a cancelled load never replaces currentPlaylist or sends
					// PLAYLIST_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							//update the most recently loaded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a load that succeeded and was
							// not cancelled.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist
									.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from a snapshot of the static field, so a setCurrentPlaylist
				// call made during expansion doesn't change what gets expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A save runs only when the extra is true and the name is not empty. A null
					// name still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(fileName)
							&& intent
									.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false);
					Playlist newPlaylist = null;
					// A CANCEL that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							/* Set the expander field for cancellation support,
							 * and use its methods to do the actual expanding.
							 */
							expander = new Playlist.PlaylistExpander(playlist
									.id, playlist.title);
							if (expander != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources
												.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources
												.getStringArray(trackTypesResId);
								// The expander receives only id and title in its constructor, so
								// the other metadata is copied over before expand runs.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								newPlaylist =
										expander
												.expand(files, titles,
														descriptions, trackTypes)
												.build();
							}
						}
					}
					// A cancellation seen by the expander takes precedence over any playlist it
					// built.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not newPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the save below, so the expanded
							// list is what other code sees from this point.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist
									.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if (save) {
							// The save overwrites the EXPANDED status with SAVING and then SAVED
							// or ERROR_SAVING.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and then sets ERROR_SAVING if there is no
				// current playlist or no file name.
				setStatus(PlaylistStatus.SAVING);

				/* Saves the most recently loaded playlist.
				 * NOTE: This may return without saving
				 */
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs when the intent arrives, before it is queued, so a CANCEL can flag the loader
		// or expander while the worker is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// super.onStartCommand still queues the CANCEL intent. onHandleIntent then takes no
			// action for it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
