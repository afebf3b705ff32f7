/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status goes into a private SharedPreferences file under the key STATUS, and each
 * outcome is reported through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than the requested age; on success it is
 * stored in the static currentPlaylist, which expand and save then read. An expand builds a new
 * playlist from four string-array resources named in the intent, replaces currentPlaylist with it,
 * and can save it straight away. A CANCEL intent is acted on in onStartCommand on the main thread,
 * marking this service and any loader or expander as cancelled, while the static readers let other
 * code poll the stored status without binding.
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

public class Audio554449_PlaylistManager extends IntentService
{
	/**
	 * Last status written by setStatus; onDestroy reads it on the main thread, and broadcastError
	 * copies it into the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only in onStartCommand and never cleared, so once a CANCEL arrives every later load or
	 * expand in this service instance reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save; volatile so that cancellation on the main thread reaches the
	 * loader the worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate, which must run before any broadcast method is called.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance; a successful load or expand sets it, as
	 * does setCurrentPlaylist, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio554449_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio554449_PlaylistManager");

		// Only the in-memory value starts at UNKNOWN; the stored preference keeps whatever an
		// earlier instance wrote until setStatus runs.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Passes a max age of 0, which turns the age check off, so this helper accepts a file of any
	 * age; without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) 
	{
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.LOAD", null, context, Audio554449_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the loaded playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; a
	 * cancelled load also returns null but leaves the status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;

		this.playlistStorage = new Playlist.PlaylistLoader();
		if (this.playlistStorage != null)
		{
			try
			{
				long now, lastSaved;

				// Taken before the read, so the time spent loading does not count toward the
				// playlist's age.
				now = System.currentTimeMillis();

				this.playlistStorage.load(this, fileName);

				// Returns null, setting ERROR_LOADING if the loader failed; onHandleIntent then
				// checks for cancellation.
				if (this.playlistStorage.isCancelled() || this.playlistStorage.isFailed())
				{
					if (this.playlistStorage.isFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				lastSaved = this.playlistStorage.timestamp;
				// Example: now 90,000,000 and timestamp 1,000,000 gives an elapsed time of
				// 89,000,000, which is stale against a one-day limit of 86,400,000. A negative
				// elapsed time is also stale unless the age check is off.
				long elapsedMillisSinceSaved = now - lastSaved;

				// Only load the playlist if the max age is 0 (meaning this check is turned off), or the playlist is newer than max age
				if ((maxAgeMillis <= 0) || ((elapsedMillisSinceSaved >= 0) && (elapsedMillisSinceSaved <= maxAgeMillis)))
				{
					playlist = this.playlistStorage.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told before currentPlaylist is set and before onHandleIntent
					// sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					this.setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			}
			catch (FileNotFoundException fex)
			{
				// FileNotFoundException is an IOException, so it has to be caught first to map to
				// NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;		
	}

	/**
	 * Reads the stored value, so it works from any component even when the service is not running;
	 * a missing key gives UNKNOWN, and a stored string that names no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must use the same preference file name as putStatus.
		SharedPreferences statusPreferences = contextWrapper.getSharedPreferences("com.aldetro.mohamedramadan.Audio554449.PlaylistManager", Context.MODE_PRIVATE);
		if ((statusPreferences != null) && statusPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getKeyPrefix()
	{
		return "com.aldetro.mohamedramadan.Audio554449.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist happens when SAVE arrives before any load or expand has set
		// currentPlaylist.
		if ((playlist == null) || (fileName == null) || "".equals(fileName))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone, so a save is never
		// cancelled.
		this.setStatus(PlaylistStatus.SAVING);

		this.playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStorage != null)
		{
			try
			{
				this.playlistStorage.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				// Sent only after SAVED has been committed, so a receiver that calls readStatus
				// sees SAVED.
				this.broadcastPlaylistSaved(fileName);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.aldetro.mohamedramadan.Audio554449.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Copies the current status field into the broadcast, so each caller sets the status first.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			errorIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null)
		{
			errorIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Expanding is included because an expand can go straight into a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any loading of the playlist, but not a save in progress
		if (this.status != PlaylistStatus.SAVING)
		{
			// Only a pending or running loader is marked, so one that has finished keeps its
			// state.
			if ((this.playlistStorage != null) && (this.playlistStorage.isPending() || this.playlistStorage.isRunning()))
			{
				this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Cancel any expanding of the playlist
		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.LOAD".equals(action)) 
			{
				// Set before the file name is checked, so isLoadingOrExpanding reports true from
				// here on.
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME");
				// Falls back to one day (86,400,000 ms) when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMillis = intent.getLongExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((fileName == null) || "".equals(fileName))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
				// Checked before the null result, so a cancelled load reports CANCELLED_LOADING
				// rather than PLAYLIST_NOT_LOADED.
				if (this.cancelled ||
						((this.playlistStorage != null) && this.playlistStorage.isCancelled()) ||
						((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				else if (playlist == null)
				{
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					playlistNotLoadedIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS", this.status.name());
					playlistNotLoadedIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					return;
				}

				if (playlist != null)
				{
					// Playlist was loaded ok
					final Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers that call getCurrentPlaylist get this
					// playlist.
					currentPlaylist = playlist;
					playlistLoadedIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", fileName);
					playlistLoadedIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			}
			else if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static field, so a later setCurrentPlaylist cannot change
				// the source partway through the expand.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				final String playlistID = playlist.id;

				// All four resource IDs are needed; a missing extra reads as 0.
				final int filesResID = intent.getIntExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileNameToSave = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off; a null name with the flag set gives true,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileNameToSave) && intent.getBooleanExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;

				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null,  playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources res = this.getResources();
					if (res != null)
					{
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.playlistExpander != null)
						{
							final String files[] = res.getStringArray(filesResID);
							final String titles[] = res.getStringArray(titlesResID);
							final String descriptions[] = res.getStringArray(descriptionsResID);
							final String trackTypes[] = res.getStringArray(trackTypesResID);

							final Playlist.PlaylistExpander expander = this.playlistExpander;
							// The expanded playlist keeps the description, author, category and
							// artwork of the source playlist.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancellation during expand wins over any result, so nothing is published or
				// saved.
				if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistID);
					return;
				}
				else if (expandedPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					// Playlist was expanded ok
					final Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast and before the optional save, which writes
					// this new playlist.
					currentPlaylist = expandedPlaylist;
					playlistExpandedIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);

					if (saveAfterExpanding)
					{
						// Runs in the same handler, so the status goes from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						this.savePlaylist(expandedPlaylist, fileNameToSave);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,  playlistID);
					return;
				}
			}
			else if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist turns this SAVING status into ERROR_SAVING inside
				// savePlaylist.
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
		// expander while the worker is busy with an earlier intent.
		if ((intent != null) && "com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.playlistStorage != null)
			{
				this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}

			// Asks the system to stop the service, which leads to onDestroy.
			stopSelf();
		}

		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startID);
	}
}
