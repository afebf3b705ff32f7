/*
 * Shows one audio playlist as a list with a playback bar, and keeps both in step with a bound
 * AudioService, which plays the tracks, and a bound AudioCacheService, which tracks downloaded
 * copies. onStart binds both services and registers local broadcast receivers for playback,
 * playlist-manager and ringtone events; onStop may save the playlist, cancels the cache check and
 * undoes the bindings and registrations. The playlist comes from Audio554452_PlaylistManager,
 * driven by LOAD, EXPAND or SAVE intents, which hands its result back through a static loaded
 * playlist plus a broadcast that PlaylistManagerReceiver applies. Once both services are
 * connected, CacheSyncTask reconciles the rows' cache states with files on disk and with the
 * player. Context-menu group ids encode per-row actions such as play, download, ringtone and track
 * info, which onContextItemSelected decodes.
 */
package com.aldetro.mohamedramadan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the playback bar and as both row callbacks of PlaylistAdapter,
 * which is why refreshList passes this three times when it creates the adapter.
 */
public class Audio554452 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// System constants
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop,
	 * so the null checks in onStart register them again on each start without doubling up;
	 * localBroadcastManager itself is fetched once in onCreate.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// Constants
	protected RecyclerView recyclerView;
	/**
	 * Both are set in onCreate before anything else touches them; several methods call
	 * recyclerView.getAdapter() directly, so onCreate must find the recycler view first.
	 * layoutManager is what saveListPosition reads and restoreListPosition scrolls.
	 */
	protected LinearLayoutManager layoutManager;

	// State constants
	private static final String STATE_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; STATE_START_PROGRESS
	 * carries refreshPending, and STATE_GETTING_TRACK_INFO carries the parcelable pendingItem, so
	 * a track-info lookup under way is started again after recreation.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	// Background constants
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable queries it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	// General
	private static String getEventName()
	{
		// Always yields "audio_event".
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}
	/**
	 * Last swatch color from onToolbarSwatchReady, applied as the playback bar background.
	 */
	private int toolbarColor;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean retainingInstance;
	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh item, which happens only while
	 * needRefresh is true; the refresh animation expands and collapses its action view.
	 */
	private android.view.MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu replays
	 * it once refreshMenuItem is found, and it survives recreation under STATE_START_PROGRESS.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the options menu keeps the refresh item; it becomes true only when the
	 * playlist can be expanded from resources.
	 */
	private boolean needRefresh;
	/**
	 * Result of Playlist.isExpandable for this screen's track arrays; when true the playlist is
	 * loaded or expanded through the manager service and saved in onStop, when false onCreate
	 * builds it directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; when true, refreshList or onServiceConnected starts track 0 and
	 * clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Row to start automatically, taken from the "AutoPlayTrack" launch extra; -1 means none, and
	 * both consumers set it back to -1 once they have acted on it.
	 */
	private int autoPlayTrack;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view exists; several
	 * branches compare it with the no_track string to decide whether the title may be blanked or
	 * replaced.
	 */
	private String statusText;
	/**
	 * A no-argument Handler is tied to the looper of the thread that constructs the activity;
	 * showTrackInfo and the track-info fallback and failure runnables post to it so dialog changes
	 * run there.
	 */
	private final Handler mainHandler = new Handler();

	// Track info

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog trio; showing DIALOG_PROGRESS
	 * starts the lookup in onPrepareDialog and DIALOG_TRACK_INFO displays its result.
	 */
	static final int DIALOG_PROGRESS = 3;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and showTrackInfo clears it once a result is ready.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it to choose the lookup, and
	 * onSaveInstanceState stores it so a rotation during the lookup starts it again.
	 */
	AudioItem pendingItem;
	/**
	 * Set by showTrackInfo and cleared by the info dialog's OK button or cancel; onPrepareDialog
	 * fills the info view only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * A uri compared in differsFromLastBadHtml: a live stream whose uri equals it skips the stream
	 * lookup and shows empty metadata at once. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated each time onCreateDialog builds the info dialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll view offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view; captured in onSaveInstanceState, reset to 0
	 * for each new result, and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts the info dialog shows; setTrackInfoFromMetadata sets all six of these fields and
	 * always leaves artist, album and year empty, so those sections stay hidden for its results.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Display rotation at creation time
	private int lastRotation = -1;

	// Settings
	private boolean ringtoneAllowed;
	/**
	 * The four allowed flags are set true in the constructor and gate both which context-menu
	 * groups onCreateContextMenu adds and whether onContextItemSelected acts on them;
	 * shareMenuVisible decides whether the toolbar share item is kept.
	 */
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuVisible;

	// Playback
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 means not yet resolved; onCreate fills it from AccentColors, and the share text uses it
	 * to name the app.
	 */
	int appNameResId = -1;

	// Permission request
	private int pendingPermissionRequest = -1;
	/**
	 * Both hold -1 when no ringtone request is waiting; otherwise pendingPermissionRequest is 1, 2
	 * or 3 for ringtone, notification or alarm, and pendingTrackIndex is the row, kept across the
	 * permission prompt or the settings screen.
	 */
	private int pendingTrackIndex = -1;

	// Toast to use on changing shuffle and repeat modes
	private Toast toast = null;

	// Playback controls
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	/**
	 * Starting tints that applyThemeColors replaces; controls that are always usable take
	 * activeColor, while shuffle and repeat show inactiveColor when their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Services
	private boolean serviceBound = false;
	/**
	 * bindRequested is set before bindService and serviceBound only once onServiceConnected runs,
	 * so onStart never binds twice while a connection is pending and onStop unbinds in either
	 * state.
	 */
	private boolean bindRequested = false;
	/**
	 * Local service object taken from the binder's serviceReference in onServiceConnected; it is
	 * null before that and again after onDestroy, so nearly every use checks it first.
	 */
	private AudioService audioService;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * At most one sync exists per start: startCacheSync creates it only while this is null, and
	 * onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Same bound/requested pair as for the audio service, for AudioCacheService; when cacheService
	 * is present cache actions call it directly, otherwise they start AudioCacheService with an
	 * intent.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheInterface pendingCacheLoad;

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker;
	/**
	 * Visibility the blink runnable applies on its next tick; each tick flips it.
	 */
	private boolean titleBlinkVisible = false;

	// Progress bar timer
	private SeekBar seekBar;
	/**
	 * progressUpdater polls the service position once a second while playing; the time and title
	 * views are found lazily because onStop clears titleView and seekBar and the layout may lack
	 * them.
	 */
	private Runnable progressUpdater;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	// Playlist
	private Playlist playlist;

	// Constructor

	public Audio554452()
	{
		// Runs before onCreate, so the two runnables built here only capture fields and find their
		// views when they actually run.
		super();
		ringtoneAllowed = true;
		notificationAllowed = true;
		alarmAllowed = true;
		shareAllowed = true;
		shareMenuVisible = true;
		autoPlayTrack = -1;

		// Each tick applies the stored visibility and then flips it, so the time view alternates
		// visible and hidden from tick to tick; with no time view yet a tick does nothing.
		titleBlinker = new BlinkTimer(new Runnable() {
			public void run() {
				if(currentTimeView != null) {
					// Toggle visibility of the TextView.
					if(titleBlinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					// Toggle the visible state for the next time this function is called.
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});

		// Task for updating the seek bar every second.
		progressUpdater = new Runnable() {
			// Reschedules itself only while the service reports playing, so a pause or stop ends
			// the loop without any cancel call; a position of -1 is shown as "0:00".
			public void run() {
				if(audioService != null) {
					if(seekBar != null) {
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.format(seekPosition));
						}
						else {
							seekBar.setProgress(seekPosition);
							setCurrentTime("0:00");
						}
						if(audioService.isPlaying() == true) {
							// Run this runnable again after a second has elapsed.
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/*================
	 = Subclasses   =
	================*/

	final class CacheSyncTask
		extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Background check that brings cache-service entries in line with files on disk and with
		 * the player. startCacheSync sets this field before execute; doInBackground reads the
		 * activity's playlist and services and reports whether any entry changed, and
		 * onPostExecute redraws the list only then.
		 */
		Audio554452 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * With the audio service bound, each row is checked against its file and against the
		 * player; without it only the file checks run. The loop stops early once the task is
		 * cancelled, and the result is true when any entry was updated.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean playlistChanged = false;
			// The playlist and audio service are read once, so a playlist swapped on the UI thread
			// during the loop does not change this pass.
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;

			if((currentPlaylist != null) && (activity.cacheService != null))
			{
				// Read once per pass; QUEUED entries are handed back to the downloader only while
				// this is true.
				boolean online = NetworkUtils.isConnected();
				if(audioService != null)
				{
					boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist the empty item matches no row, so no
					// row is treated as the current one.
					AudioItem currentItem = (isPlayingCurrentPlaylist == true) ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for(int i = 0; i < count; i++)
					{
						if(isCancelled() == true)
						{
							break;
						}

						AudioItem audioItem = currentPlaylist.getItem(i);
						if(audioItem != null)
						{
							String fromUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							// Update cache if needed
							if(activity.cacheService.hasItem(fromUri) == true)
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if(cacheItem.cached == true)
								{
									// The cached flag claims a file exists; if the file is gone
									// the flag is cleared and the row marked for redraw.
									boolean cacheFileExists = activity.cacheFileExists(cacheItem.fileName);
									if(cacheFileExists == false)
									{
										activity.cacheService.setItemFlag(fromUri, false);
										playlistChanged = true;
									}
								}
								else
								{
									CacheItem.CacheState cacheState = cacheItem.state;
									// A finished download not yet flagged: a file on disk turns
									// the flag on, a missing one resets the state to NONE, and
									// either way the row is redrawn.
									if(cacheState == CacheItem.CacheState.DOWNLOADED)
									{
										boolean cacheFileExists = activity.cacheFileExists(cacheItem.fileName);
										if(cacheFileExists == true)
										{
											// Cache exists
											activity.cacheService.setItemFlag(fromUri, true);
										}
										else
										{
											// Cache doesn't exist
											activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
										}

										playlistChanged = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items are re-queued only while a network connection is up,
								// and never for live streams or items that are not downloadable.
								if((online == true) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if((audioItem.isDownloadable()) && (audioItem.type.isLiveStream() == false))
									{
										activity.cacheService.downloadSimple(audioItem.uri);
									}
								}
								else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((isPlayingCurrentPlaylist == false) || (isCurrentItem == false)))
								{
									// A row still marked as playing or streaming while it is not
									// the current item, or while another playlist plays, falls
									// back to STOPPED.
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// Update player state if needed
							if((isPlayingCurrentPlaylist == true) && (isCurrentItem == true))
							{
								// This block sits outside the hasItem check, so the current item's
								// state follows the player whether or not the cache knew its uri:
								// STREAMING or PLAYING while playing, PAUSED while paused,
								// unchanged when stopped.
								if(audioService.isPlaying() == true)
								{
									if(audioService.isStreaming() == true)
									{
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								}
								else if(audioService.isPaused() == true)
								{
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player only file consistency is checked; the continue statements
					// skip entries that needed no update, so they do not mark the list as changed.
					int count = currentPlaylist.size();
					for(int i = 0; i < count; i++)
					{
						if(isCancelled() == true)
						{
							break;
						}

						AudioItem audioItem = currentPlaylist.getItem(i);
						if(audioItem != null)
						{
							String fromUri = audioItem.uri;

							// Update cache if needed
							if(activity.cacheService.hasItem(fromUri) == true)
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if(cacheItem.cached == true)
								{
									boolean cacheFileExists = activity.cacheFileExists(cacheItem.fileName);
									if(cacheFileExists == true)
									{
										continue;
									}

									activity.cacheService.setItemFlag(fromUri, false);
								}
								else
								{
									CacheItem.CacheState cacheState = cacheItem.state;
									if(cacheState == CacheItem.CacheState.DOWNLOADED)
									{
										boolean cacheFileExists = activity.cacheFileExists(cacheItem.fileName);
										if(cacheFileExists == true)
										{
											// Cache exists
											activity.cacheService.setItemFlag(fromUri, true);
										}
										else
										{
											// Cache doesn't exist
											activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
										}
									}
									else
									{
										continue;
									}
								}

								// Update adapter
								playlistChanged = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(playlistChanged);
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			// Runs on the UI thread after doInBackground; a cancelled task or a pass with no
			// change leaves the list as it is.
			Boolean result = (Boolean)o;
			if((isCancelled() == false) && (result.booleanValue() == true))
			{
				// Notify adapter about changes in the playlist.
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Handles playback broadcasts from the audio service, but only while the service plays
		 * this screen's playlist; broadcasts about any other playlist are dropped before the
		 * action is even examined.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Do nothing if the current playlist is not playing.
			if(isPlayingCurrentPlaylist() == false)
			{
				return;
			}

			if("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action) == true)
			{
				String stateString = intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// Enum.valueOf throws for any other string, null included.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

				switch(playbackState)
				{
					case Preparing:
					{
						// Get the new title.
						if(audioService != null)
						{
							// Preparing marks a new track: the title comes from the service and
							// the pause button shows before audio starts, while the bar and time
							// reset to zero.
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update icons.
						updatePlayPauseButtons(true);

						// Stop blink timer.
						resetTitleBlink();

						// Reset the seekbar.
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped:
					{
						// Reset the seekbar.
						if(seekBar == null)
						{
							// Looked up again here because onStop clears seekBar and a stop can
							// arrive before refreshPlaybackUi has found it.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Update icons.
						updatePlayPauseButtons(false);

						// Stop blink timer.
						resetTitleBlink();

						// Reset title text.
						if((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							// Blanked only when the title is not the no_track placeholder, so a
							// stop with no track keeps showing that text.
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						// refreshPlaybackUi sets the seek range and both times from the service
						// and restarts the one-second progress loop.
						refreshPlaybackUi();

						// Update icons.
						updatePlayPauseButtons(true);

						// Stop blink timer.
						resetTitleBlink();
						break;
					}

					case Paused:
					{
						// Start blink timer.
						updatePlayPauseButtons(false);
						if(titleBlinker != null)
						{
							// Paused is the only state that starts the blinker; Preparing, Stopped
							// and Playing all call resetTitleBlink.
							titleBlinker.start();
						}
						break;
					}

					default:
					{
						// Nothing to do.
						break;
					}
				}

				// Force adapter to update its view.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Each state change redraws the rows because the adapter shows each row's playback
				// state.
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}
			else if("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action) == true)
			{
				// Update the seekbar.
				if(seekBar != null)
				{
					// A missing extra counts as position 0.
					int seekPosition = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			else if("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
			{
				String title = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. A real title is blanked
				// instead when the service is already stopped and the shown title is not the
				// placeholder: "Song" arriving after a stop while "Old" is shown leaves the title
				// empty.
				if((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
					{
						title = "";
					}
				}
				setTrackTitle(title);
				return;
			}
			else if("com.aldetro.mohamedramadan.broadcast.ERROR".equals(action) == true)
			{
				// Errors only replace the title; buttons and seek bar keep their state.
				String errorMessage = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * Applies results from Audio554452_PlaylistManager. PLAYLIST_LOADED and PLAYLIST_EXPANDED
		 * take the manager's static loaded playlist, carry over the current repeat and shuffle
		 * modes and hand it to the list and the service; PLAYLIST_NOT_LOADED starts an expansion
		 * from resources; ERROR_EXPANDING stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				// Apply the loaded playlist to the service only if it is playing this playlist or none.
				boolean forceUpdate = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist) == true)));

				// Read before the swap so the new playlist takes the saved preference, or the
				// previous playlist's modes when no preference store exists, rather than the modes
				// it was stored with.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554452_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// syncServicePlaylist installs the list only when the service has none or
					// plays the same playlist, keeping its current track; forceUpdate then repeats
					// the install under the same condition.
					syncServicePlaylist(playlist);

					refreshList();

					// Update repeat/shuffle
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Force the playlist to save.
					savePlaylist();

					// Force the change to be applied to the audio service.
					if(forceUpdate == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Refresh the UI.
					refreshPlaybackUi();

					// Start the blinker if playback is paused.
					if((audioService != null) && (isPlayingCurrentPlaylist() == true))
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if(titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
					}
				}
				return;
			}
			else if("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{
				// Playlist not found. Create the playlist and tell the play list manager to expand it.
				expandPlaylist();
				return;
			}
			else if("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				// Apply the loaded playlist to the service only if it is playing this playlist or none.
				boolean forceUpdate = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist) == true)));

				// Same as PLAYLIST_LOADED except that nothing is saved here, because the EXPAND
				// intent already asked the manager to save after expanding, and the refresh
				// animation stops even when no playlist came back.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554452_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					// Update repeat/shuffle
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Force the change to be applied to the audio service.
					if(forceUpdate == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop the refresh indicator.
				stopRefreshAnimation();

				return;
			}
			else if("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				// The STATUS extra must name a PlaylistStatus constant for valueOf; only
				// ERROR_EXPANDING triggers a reaction, and other statuses are ignored.
				String status = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							// Stop the refresh indicator.
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET".equals(action) == true)
			{
			}
			else if("com.aldetro.mohamedramadan.SetRingtoneService.ERROR".equals(action) == true)
			{
			}
		}
	}

	/*===================
	 = Private methods	=
	 ===================*/

	private void applyThemeColors(int primaryColor)
	{
		// Set default colors based on theme.
		if(primaryColor == -1)
		{
			// primaryColor -1 means take the icon color from the toolbar theme; when that
			// attribute does not resolve (id 0) activeColor keeps its earlier value. inactiveColor
			// is derived from activeColor afterwards, so these two steps must stay in this order.
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				activeColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = primaryColor;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
		}

		// Update playback controls
		android.widget.ImageView playButton = (android.widget.ImageView)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		android.widget.ImageView pauseButton = (android.widget.ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		android.widget.TextView titleView = (android.widget.TextView)findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		android.widget.TextView currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		android.widget.ImageView prevButton = (android.widget.ImageView)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		android.widget.ImageView nextButton = (android.widget.ImageView)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to activeColor when their mode is on, so they must run after this method.
		android.widget.ImageView shuffleButton = (android.widget.ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		android.widget.ImageView repeatButton = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		android.widget.TextView totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	private void startRefreshAnimation()
	{
		// Expands the refresh item's action view; when onCreateOptionsMenu has not found the item
		// yet, the request is parked in refreshPending and replayed there.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			// Start the animation once the refresh menu item exists.
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// refreshPending is cleared even without a menu item, so a menu created later does not
		// restart an animation that has already ended.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	private void refreshPlaybackUi()
	{
		// Brings seek bar, times, title and buttons in line with the service. When the service
		// plays this playlist and has a track, the range is the duration and the one-second
		// updater is posted while playing; otherwise all resets to zero and the no_track title.
		// The seek bar is found again each call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if((audioService != null) && (isPlayingCurrentPlaylist() == true))
			{
				// Make sure the seek bar matches the state of the media player.
				seekBar.setEnabled(true);
				if(audioService.hasTrack() == true)
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown one only when no title view is cached
					// yet, no status exists, or the status is the placeholder, so an error text or
					// a newer broadcast title is not overwritten.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 means the service has none: the bar shows 0 and the time
					// "0:00"; a duration of -1 likewise shows "0:00" as the total.
					int seekPosition = audioService.getPosition();
					String currentTime = "0:00";
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);

					// Update the seek bar every second while playing.
					if(audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Send seek bar changes made by the user to the audio service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set by the updater or by broadcasts
						// arrives with fromUser false, so it never loops back into seekTo. The
						// time label follows the drag even when another playlist is playing.
						if((fromUser == true) && (audioService != null))
						{
							// Only seek if the current playlist is playing.
							if(isPlayingCurrentPlaylist() == true)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}
				});

				// Update the play/pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Reset the seekbar.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Disable title blink.
				resetTitleBlink();

				// Force the adapter to reflect the current state of the media player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTotalTime(String totalTime)
	{
		// Both time setters find their view on first use and keep it; when the layout has no such
		// view the call does nothing.
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored before the view check, so saved state and the placeholder
		// comparisons see the text even when no title view exists.
		statusText = title;
		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play and pause ends up visible. Pause shows only when the caller reports
		// playing and this screen's playlist is the service's; if another playlist is playing,
		// play is still shown here.
		boolean showPauseButton = ((isPlaying == true) && (isPlayingCurrentPlaylist() == true));

		// Update play button.
		if(playButton == null)
		{
			playButton = (android.widget.ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPauseButton == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update pause button.
		if(pauseButton == null)
		{
			pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPauseButton == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean canWriteSettings()
	{
		// From API 23, writing system settings needs a separate grant checked with
		// Settings.System.canWrite; earlier versions always allow it, so the ringtone flow skips
		// the settings screen there.
		return ((Build.VERSION.SDK_INT >= 23) ? (Settings.System.canWrite(this)) : true);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive tint; SHUFFLE
		// keeps whatever drawable is set and applies the active tint.
		android.widget.ImageButton shuffleButton = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			int shuffleColor;
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = inactiveColor;
					break;
				case SHUFFLE:
					shuffleColor = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the plain icon in the inactive tint, ONE_TRACK switches to the repeat-one
		// icon, and ALL_TRACKS uses the plain icon; both on-modes end with the active tint applied
		// after the switch.
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			int repeatColor;
			switch(repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void refreshList()
	{
		// Without a recycler view nothing happens, auto play included. The adapter is created on
		// the first call and later only given the new playlist, then the saved scroll row is
		// restored.
		if(recyclerView == null)
		{
			return;
		}

		// Bind the adapter to the recycler view.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554452));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position.
		restoreListPosition();

		// If a playlist has been set and the audio service exists then process auto play.
		if((playlist != null) && (audioService != null))
		{
			// Auto play needs both a playlist and a service, and an explicit autoPlayTrack wins
			// over pendingAutoPlay. With AutoPlayTrack 3 and the service paused on another
			// playlist, track 3 starts; paused on this same playlist it does not, and the request
			// is dropped either way.
			if(autoPlayTrack >= 0)
			{
				// Only start playback if the service is stopped, or paused on another playlist.
				boolean playlistChanged = (playlist.isSamePlaylist(audioService.getPlaylist()) == false);
				if((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (playlistChanged == true)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(pendingAutoPlay == true)
			{
				// Only start playback if the service is stopped, or paused on another playlist.
				boolean playlistChanged = (playlist.isSamePlaylist(audioService.getPlaylist()) == false);
				if((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (playlistChanged == true)))
				{
					playTrack(0);
				}
			}

			// Reset the auto play flag.
			pendingAutoPlay = false;
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to read Audio554452_playlist.json, passing maxAgeMillis as the
		// MAX_AGE_MILLISECS extra; the answer arrives in PlaylistManagerReceiver as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.action.LOAD", null, this, Audio554452_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554452_playlist.json");
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		// The manager works from its static loaded playlist, so that is set to this playlist
		// before the SAVE intent is sent.
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.action.SAVE", null, this, Audio554452_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554452_playlist.json");
		Audio554452_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Builds a playlist for path Audio554452/playlist_13 with the current modes, parks it as
		// the manager's loaded playlist, and sends the four track resource arrays with
		// SAVE_AFTER_EXPANDING set; the result returns as PLAYLIST_EXPANDED. The refresh animation
		// runs until that broadcast or ERROR_EXPANDING.
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554452_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio554452/playlist_13";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerName = getClass().getName();
		Audio554452_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554452_track_files);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554452_track_titles);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554452_track_descriptions);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554452_track_types);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554452_playlist.json");
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	// Applies a newly loaded playlist to the audio service, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded playlist to the service without losing its place. If the service
		// holds a different object that is not the same playlist, the service is left alone.
		// Otherwise the current index is carried over and the service's playback state copied
		// before the new list is installed.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.validate();
				// playlist here is the field, which both shown callers have already set to
				// newPlaylist before calling this method.
				if(servicePlaylist.equals(playlist) == false)
				{
					if(servicePlaylist.isSamePlaylist(newPlaylist) == false)
					{
						return;
					}
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item,
					// then by uri. Example: index -1 while item X plays and X sits at 4 in the new
					// list gives 4; a failed lookup leaves -1, which isValidIndex rejects.
					if((serviceTrackIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()) == false))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							serviceTrackIndex = newPlaylist.indexOf(item);
							if(serviceTrackIndex == -1)
							{
								serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(serviceTrackIndex) == true)
					{
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Holds shuffle and repeat under PLAYLIST_MODE and REPEAT_MODE; the list position lives
		// separately in the activity's own getPreferences store.
		return getSharedPreferences("com.example.audioapp.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Prefers the stored preference. Because loadShuffleMode supplies SEQUENTIAL as its
		// default whenever the preference store exists, the playlist and service fallbacks are
		// reached only when getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same lookup order as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// A stored name that matches no constant makes valueOf throw; loadRepeatMode below has the
		// same rule for REPEAT_MODE.
		SharedPreferences prefs = getPrefs();
		return ((prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return ((prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private void restoreListPosition()
	{
		// Get the shared preferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Scrolls to the row saved by saveListPosition, or row 0 when none was saved; without a
		// layout manager nothing moves.
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		// Don't save the list position if the layout manager is invalid.
		if(layoutManager != null)
		{
			// Get the first visible item in the list.
			int firstListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Saves the first fully visible row, with NO_POSITION (an empty or not yet laid out
			// list) stored as 0, plus the playlist's playback state and current index; commit
			// writes synchronously. playbackState must be non-null because its name is read
			// directly.
			if(firstListIndex == RecyclerView.NO_POSITION)
			{
				firstListIndex = 0;
			}

			// Get the shared preferences.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				// Save the first visible item in the list.
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstListIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Test if the current playlist is being played.
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both exist and isSamePlaylist says the service's playlist is this
		// screen's playlist.
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	// Returns false for devices without a phone radio.
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// returns false.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private boolean cacheFileExists(String cacheFile)
	{
		// False without a cache service or for a null or empty name; otherwise the cache service
		// maps the name to a path whose existence is tested on disk.
		return ((cacheService != null) && (cacheFile != null) && (cacheFile.length() > 0) && (new File(cacheService.getPath(cacheFile)).exists() == true));
	}

	private boolean differsFromLastBadHtml(String uri)
	{
		// A null uri never differs; while lastBadHtml is null, every non-null uri differs.
		return ((uri != null) && (uri.equals(lastBadHtml) == false));
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Turning shuffle on reshuffles this playlist and also the service's playlist, unless its
		// order already matches this one. The mode is saved as PLAYLIST_MODE, and a toast appears
		// only for non-empty text, so menu changes, which pass null, are silent.
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? (servicePlaylist.hasSameOrder(playlist) == false) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		// Select the current shuffle mode.
		updateShuffleIcon(shuffleMode);

		// Save the shuffle mode.
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Display a toast message indicating the shuffle mode.
		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Applied to the service, the shown playlist, the icon and the REPEAT_MODE preference in
		// that order; a null service or playlist skips only its own step.
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Select the current repeat mode.
		updateRepeatIcon(repeatMode);

		// Save the repeat mode.
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display a toast message indicating the repeat mode.
		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void showToast(String s)
	{
		// One Toast is created on first use and reused, so repeated shuffle or repeat toggles
		// update its text instead of creating a new toast each time.
		if((s != null) && (s.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Checks, in order, mounted external storage, a playlist, a valid row, a non-live track
		// and, for the ringtone type only, telephony; each failure shows its own toast. On success
		// SetRingtoneService receives the item, the playlist folder and the type.
		if(isStorageMounted() == true)
		{
			if(playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(trackIndex) == true) ? playlist.getItem(trackIndex) : null;
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream() == false)
					{
						// Don't try and set the ringtone on devices without telephony.
						if((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					else
					{
						// Cannot use live streams.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeLabel(int ringtoneType)
	{
		// Maps the three RingtoneManager types to labels; any other value throws
		// IllegalArgumentException, and the callers here pass only those three.
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void requestPermissionAndSetRingtone(int requestCode, int trackIndex)
	{
		// Stores the request first so the dialog and onRequestPermissionsResult can find the row.
		// The request code doubles as the permission request code, so 1, 2 and 3 map back to
		// ringtone, notification and alarm. With the permission already held the sound is set at
		// once and the pending values cleared.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int buttonId)
					{
						switch(buttonId)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio554452.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case 1:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// After the user confirms, opens the system write-settings screen for this package with
		// request code 50; onActivityResult then checks the grant and continues with the storage
		// permission step. Declining or dismissing clears the pending request.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId)
			{
				switch(buttonId)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// One click listener serves both buttons and tells them apart by the button id it
		// receives.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void playTrack(int trackIndex)
	{
		// Set the playlist track in case the service is not bound yet.
		if(playlist != null)
		{
			// The index is set even without a service so the list shows the chosen row. With a
			// bound service the playlist is installed and the play action started; if the service
			// is not bound yet, the same intent also binds it and the UI refresh waits for
			// onServiceConnected. A null item or service leaves only the index change.
			playlist.setCurrentIndex(trackIndex);
		}

		// Get audio item.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

		// Make sure we have a valid audio item and audio service.
		if((audioItem != null) && (audioService != null))
		{
			// Change the audio service playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start the new track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;
			if(serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Make sure the play/pause button represents the playback state.
			refreshPlaybackUi();
		}
	}

	/**
	 * On connect, the UI is refreshed, the blinker resumes for a paused track of this playlist,
	 * and the playlists are reconciled: an empty service takes this one, a service with the same
	 * playlist hands over its instance so both share one object, and a service playing another
	 * playlist is left untouched. Pending auto play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to AudioService, get the local service instance
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Make sure the play/pause button represents the playback state.
			refreshPlaybackUi();

			// Start the blinking if the player is paused.
			if((audioService != null) && (isPlayingCurrentPlaylist() == true))
			{
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if(titleBlinker != null)
					{
						titleBlinker.start();
					}
				}
			}

			// Set the service's playlist to the one received from the playlist manager.
			if((playlist != null) && (audioService != null))
			{
				// Get the service playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist) == true)
				{
					// Set the active playlist.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Update the adapter.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay == true)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Initialize repeat and shuffle modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to AudioCacheService, get the local service instance
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// save with audio_cache.dat runs before mergeAndDelete with this screen's
			// Audio554452_cache.dat; the cache sync is then tried, and it also needs the audio
			// service connection.
			cacheService.save("audio_cache.dat");
			cacheService.mergeAndDelete("Audio554452_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingCacheLoad = null;
		}
	};

	/**
	 * Checks the rows' cache states once both services are bound.
	 */
	private void startCacheSync()
	{
		// Both connections call this, so whichever service connects second starts the task; the
		// null check limits it to one per start, and onStop cancels and clears it so the next
		// start runs a fresh pass.
		if((serviceBound == true) && (cacheBound == true) && (cacheSyncTask == null))
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private void resetTitleBlink()
	{
		// The time view is made visible after stopping so a blink interrupted in its hidden phase
		// does not leave it hidden; with no time view found yet, the blinker is left as it is.
		if((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackInfoFromMetadata(AudioItem audioItem, TrackMetadata metadata)
	{
		String shoutcastText;
		// metadata is compared with TrackMetadata.empty() by identity. With real metadata a
		// non-empty stream title follows the item title after two line separators, so "Show" and
		// "Song A" become "Show", a blank line, "Song A"; status, listener counts and bitrate fill
		// the stream section. Otherwise the title stands alone and that section is empty.
		if((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : audioItem.title;
			shoutcastText = new StringBuilder()
				.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		// Clears the pending lookup at once, then posts to mainHandler, where the progress dialog
		// is removed, the fields filled, the scroll reset and the info dialog shown, in that
		// order.
		pendingTask = null;
		pendingItem = null;
		if(mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					setTrackInfoFromMetadata(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		// A title gets the non-empty artist, album and year in brackets, comma separated, then the
		// uri when shareable: "Song", no artist, album "Live", year "1999" gives "Song (Live,
		// 1999)". Without a title the uri alone is used. The result is always wrapped in
		// listening_to, even when empty.
		String desc = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String disc = audioItem.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasDisc = ((disc != null) && (disc.length() > 0));
				desc = title;
				if((hasArtist == true) || (hasAlbum == true) || (hasDisc == true))
				{
					desc = title + " (";
					if(hasArtist == true)
					{
						desc += artist;
						if(hasAlbum == true)
						{
							desc += ", " + album;
						}
						if(hasDisc == true)
						{
							desc += ", " + disc;
						}
					}
					else if(hasAlbum == true)
					{
						desc += album;
						if(hasDisc == true)
						{
							desc += ", " + disc;
						}
					}
					else if(hasDisc == true)
					{
						desc += disc;
					}
					desc += ")";
				}

				// Append the link of the track.
				if(audioItem.hasShareableUri() == true)
				{
					desc = ((desc.length() > 0) ? desc + " " : desc) + audioItem.uri;
				}
			}
			else
			{
				// Use the URL instead.
				String fromUri = audioItem.uri;
				if((fromUri != null) && (fromUri.length() > 0))
				{
					desc = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	// Handle each menu item.
	private boolean handleGoMenuItem(int item)
	{
		// Any id other than goto_current_track is reported unhandled so the next handler in
		// onOptionsItemSelected can try it.
		switch(item)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default:
			{
				return false;
			}
		}
		return true;
	}

	private boolean handleShuffleMenuItem(int item)
	{
		// Changes made here are silent because the toast text is null.
		switch(item)
		{
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			default:
			{
				break;
			}
		}
		// Let the superclass handle the item as well.
		return false;
	}

	private boolean handleRepeatMenuItem(int item)
	{
		// Repeat changes need a playlist; without one the item is reported unhandled and falls
		// through to the superclass.
		switch(item)
		{
			case R.id.repeat_mode_off:
			{
				if(playlist == null)
				{
					return false;
				}
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist == null)
				{
					return false;
				}
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist == null)
				{
					return false;
				}
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			default:
			{
				return false;
			}
		}
		return true;
	}

	private boolean handleShareMenuItem(int item)
	{
		// Prefers what the service is playing, even from another playlist: its now-playing text
		// unless that is the placeholder, plus the item's shareable uri. Without a service track
		// the current row of this playlist is formatted instead, and an empty result falls back to
		// the app name.
		switch(item)
		{
			case R.id.share:
			{
				String desc = "";
				if((audioService != null) && (audioService.hasTrack() == true))
				{
					// Get the currently playing track.
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
					{
						desc = getString(R.string.listening_to, title);
					}

					// Append the link of the current item.
					AudioItem audioItem = audioService.getCurrentItem();
					if((audioItem != null) && (audioItem.hasShareableUri() == true))
					{
						if(desc.length() > 0)
						{
							desc += " ";
						}
						desc += audioItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Format the current audio item.
					desc = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Use the app name as the description.
				if(desc.length() == 0)
				{
					desc = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
				startActivity(intent);
				break;
			}
			default:
			{
				return false;
			}
		}
		return true;
	}

	private boolean handleRefreshMenuItem(int item)
	{
		// The list position is saved first so refreshList can restore it when the expanded
		// playlist arrives.
		switch(item)
		{
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			default:
			{
				return false;
			}
		}
		return true;
	}

	/*===================
	 = Overrides		=
	 ===================*/

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if(position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names an action and its item id is the row position, which
	 * onContextItemSelected decodes. Invalid rows get no entries. Track info and the playback and
	 * cache entries need an item; ringtone also needs telephony, and the other entries follow
	 * their allowed flags.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if((playlist != null) && (playlist.isValidIndex(position) == true))
		{
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if((ringtoneAllowed == true) && (hasTelephony() == true))
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed == true)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed == true)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed == true)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if(audioItem != null)
			{
				addPlaybackAndCacheItems(menu, position, audioItem);
			}
		}
	}

	/**
	 * Offers the play, pause, stop, restart and download groups that onContextItemSelected would
	 * act on for this row.
	 */
	private void addPlaybackAndCacheItems(ContextMenu menu, int position, AudioItem audioItem)
	{
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		// isPlayingCurrentPlaylist returning true guarantees a non-null playlist and service, and
		// the && short-circuit keeps the audioService calls below from running otherwise.
		boolean current = (isPlayingCurrentPlaylist() == true) && (playlist.isCurrentIndex(position) == true);
		if((current == true) && (audioService.isPlaying() == true))
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if((current == true) && (audioService.isStopped() == false))
		{
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		boolean known = (cacheService != null) && (cacheService.hasItem(audioItem.uri) == true);
		CacheItem cacheItem = (known == true) ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
		if((current == true) || (known == true))
		{
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		if((audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false))
		{
			// Only downloadable, non-live items get cache entries: a cached copy offers delete, a
			// queued or downloading one offers cancel while the cache service is bound, and
			// anything else offers download-and-play and plain download.
			if(cacheItem.cached == true)
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
			else if((cacheService != null) && ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)))
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio554452_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen. With the grant and a pending request
	 * the flow moves on to the storage permission; without the grant the request is dropped. Every
	 * result still reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings() == true)
			{
				if((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
				{
					requestPermissionAndSetRingtone(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Play installs this playlist in the service and starts its current index, or 0 without a
		// playlist. Prev and next go through the service only while it plays this playlist;
		// otherwise they just move this playlist's cursor and redraw. Repeat cycles OFF,
		// ONE_TRACK, ALL_TRACKS, then OFF again.
		if(view == null)
		{
			return;
		}

		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			if(isPlayingCurrentPlaylist() == true)
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist() == true)
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			switch(getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Group ids come from onCreateContextMenu and the item id is the row. Group 6 only shows the
	 * progress dialog, whose onPrepareDialog starts the lookup. Groups 1 to 3 first need the
	 * write-settings grant and then the storage permission, and pass the group as request code.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if(itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if(groupId == 6)
		{
			// Track info
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}

		switch(groupId)
		{
			case 1:
			{
				if(ringtoneAllowed == true)
				{
					if(canWriteSettings() == true)
					{
						requestPermissionAndSetRingtone(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2:
			{
				if(notificationAllowed == true)
				{
					if(canWriteSettings() == true)
					{
						requestPermissionAndSetRingtone(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3:
			{
				if(alarmAllowed == true)
				{
					if(canWriteSettings() == true)
					{
						requestPermissionAndSetRingtone(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4:
			{
				if(shareAllowed == true)
				{
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null)
						{
							String desc = buildNowPlayingText(audioItem);
							if(desc.length() == 0)
							{
								desc = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 11:
			{
				// Download the track and play it when done.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false))
					{
						// A pending play intent carrying row, playlist id, manager prefix, title
						// and a pending load intent is given to the download so playback can
						// follow it. Each PendingIntent gets a fresh RequestCodes value, since
						// PendingIntents that differ only in extras would otherwise match an
						// existing one. Without a bound cache service a DOWNLOAD intent carries
						// the same data.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null)
						{
							playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio554452_PlaylistManager.getActionPrefix());
						if((title != null) && (title.isEmpty() == false))
						{
							playIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", title);
						}
						Intent loadIntent = Audio554452_PlaylistManager.createLoadIntent(this, "Audio554452_playlist.json");
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingPlayIntent != null)
						{
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download the track.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false))
					{
						// Without a bound cache service AudioCacheService is started with a
						// DOWNLOAD intent and AUTOPLAY false; otherwise the bound service is
						// called directly.
						if(cacheService == null)
						{
							Intent downloadIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.downloadSimple(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel the download.
				if((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause the track.
				if((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(itemId) == true))
				{
					// Pause and stop act only on the row that is current in the service's copy of
					// this playlist; any other row does nothing.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				// Stop the track.
				if((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(itemId) == true))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// Rewind the track.
				if((audioService != null) && (playlist != null))
				{
					// Restart rewinds the player only for the current row, and resets the cache
					// item size to 0 for any row while the cache service is bound; the list is
					// redrawn only when one of these happened, so a non-current row with no cache
					// service changes nothing.
					boolean changed = false;
					if((playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(itemId) == true))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
					if(changed == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete the downloaded file.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null)
					{
						// Like download, delete calls the bound cache service directly and
						// otherwise starts AudioCacheService with a DELETE intent for the uri.
						if(cacheService == null)
						{
							Intent deleteIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.delete(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Inflates the playback bar from its ViewStub, wires the buttons, creates the list and
	 * restores saved state, including a pending track-info lookup. If the manager is idle, an
	 * expandable playlist is loaded and a fixed one built at once; if busy, its broadcast will
	 * deliver the playlist, with the refresh animation running during an expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio554452_activity_title);

		// Inflate the playback controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it declares itself.
			stub.setInflatedId(-1);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1)
		{
			appNameResId = AccentColors.getAppNameResId(this);
		}

		boolean restoringTrackInfo;
		if(savedInstanceState != null)
		{
			// A saved showing flag or a saved pending item means track info is being restored,
			// which changes the age passed to loadPlaylist below.
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if(pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 when the launch intent has no AutoPlayTrack extra, meaning no automatic start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		pendingAutoPlay = false;

		if(Audio554452_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554452_track_types, R.array.Audio554452_track_files);
			if(playlistExpandable == true)
			{
				needRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; while track info is shown or being
				// restored the max age passed is 0 instead.
				loadPlaylist(((showingTrackInfo == false) && (restoringTrackInfo == false)) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio554452/playlist_13";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this, R.array.Audio554452_track_files, R.array.Audio554452_track_titles, R.array.Audio554452_track_descriptions, R.array.Audio554452_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerName = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// Only a fresh start recomputes these; a recreated activity keeps the values
				// restored from the bundle above.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554452_track_types, R.array.Audio554452_track_files);
			}
			if(Audio554452_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}
		// Theme colors apply now; onToolbarSwatchReady applies the swatch colors later when they
		// are known.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// DIALOG_TRACK_INFO inflates a fresh info view and clears showingTrackInfo on OK or
		// cancel. DIALOG_PROGRESS is an indeterminate progress dialog whose cancel stops the
		// pending lookup and removes the dialog so it is built afresh next time.
		Dialog dialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int buttonId)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar with its icon when shareMenuVisible, and removed
	 * otherwise. The refresh item is kept only while needRefresh, and a refresh requested before
	 * the menu existed is started now that the item is there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuVisible == true)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefresh == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshPending == true)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the lookup and stops the blinker before the activity goes away; audioService is
	 * dropped here, while the unbinding itself happens in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * stop is handled first. The handlers are tried in order with ||, so the first one returning
	 * true ends the chain; handleShuffleMenuItem always returns false, so shuffle items also reach
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		}

		boolean handled = (handleGoMenuItem(itemId) == true)
			|| (handleRefreshMenuItem(itemId) == true)
			|| (handleRepeatMenuItem(itemId) == true)
			|| (handleShareMenuItem(itemId) == true)
			|| (handleShuffleMenuItem(itemId) == true);
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is saved on each pause so refreshList can scroll back to it later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs on each showDialog. For the info dialog each section, heading and divider included, is
	 * shown only when its text is non-empty and hidden otherwise. For the progress dialog it
	 * starts the lookup that suits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO)
		{
			if((showingTrackInfo == true) && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted so the scroll happens after the new text is laid out;
							// ScrollView clamps scrollTo to the current content height, so
							// scrolling right away could land short.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_PROGRESS)
		{
			final AudioItem audioItem = pendingItem;
			if(audioItem != null)
			{
				// Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which case
				// the info dialog opens at once with empty metadata.
				if(audioItem.type.isLiveStream() == true)
				{
					if(differsFromLastBadHtml(audioItem.uri) == true)
					{
						pendingItem = audioItem;
						StreamInfoTask.LoadListener shoutcastListener = new Audio554452TrackLoadListener(this, audioItem);
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}

				pendingItem = audioItem;
				TrackInfoCallback trackInfoListener = new Audio554452TrackInfoReceiver(this, audioItem);
				// Asset tracks are opened from the app's assets, under the playlist folder when
				// one is set: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". Any other track
				// goes to RemoteInfoTask with its uri.
				if(audioItem.isAsset() == true)
				{
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					pendingTask = assetTask;
					try
					{
						String fileName = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String assetPath = ((folder != null) && ("".equals(folder) == false)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch(IOException e)
					{
						// A failed open clears the lookup state and posts the fallback runnable
						// for this item.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if(mainHandler != null)
						{
							mainHandler.post(new Audio554452TrackInfoFallbackRunnable(this, audioItem));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] { audioItem.uri });
				return;
			}
			// Without a pending item, for example after the lookup was cancelled, the progress
			// dialog is removed and a toast says no info could be had.
			if(mainHandler != null)
			{
				mainHandler.post(new Audio554452TrackInfoFailureRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens, since the playback bar can change those modes too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch(getRepeatMode())
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the one passed by requestPermissionAndSetRingtone, so 1, 2 and 3 pick
	 * the sound type for pendingTrackIndex, and a denial sets nothing. The pending values are
	 * cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist the ads refresh and the manager's stored status decides the
	 * reload: EXPANDED expands again, SAVED loads with a one-day max age, and any other status
	 * leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable == true)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio554452_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is shown; otherwise the key is
	 * left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if((showingTrackInfo == true) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS, refreshPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START intent and the cache service, each only when not
	 * already bound or pending, registers the three receivers, and refreshes the playback bar,
	 * which shows the reset state until the audio service connects.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if((serviceBound == false) && (bindRequested == false))
		{
			bindRequested = true;
			Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if((cacheBound == false) && (cacheBindRequested == false))
		{
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554452.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, and drops the cached title and
	 * seek bar views so they are found again on the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if((playlistExpandable == true) && (Audio554452_PlaylistManager.isSavingOrExpanding(this) == false))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(cacheBindRequested == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if((serviceBound == true) || (bindRequested == true))
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the bar background unchanged; the text color is passed on, and -1
	 * there makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
