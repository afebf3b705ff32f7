/*
 * Shows a playlist screen that plays tracks through a bound AudioService and tracks downloads
 * through a bound AudioCacheService. The screen mirrors the service's broadcasts into a seek bar,
 * play and pause buttons and a title line. The playlist comes straight from resource arrays, or,
 * when it is expandable, from Audio554439_PlaylistManager, which loads or expands it and answers
 * with local broadcasts that PlaylistManagerReceiver applies. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so code that touches audioService or
 * audioCacheService must handle null. Once both connections have reported in, CacheSyncTask checks
 * each row's cache state against the files on disk and the player state in the background. Shuffle
 * and repeat modes are kept in shared preferences and pushed to both the local playlist and the
 * service's playlist.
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

import com.aldetro.mohamedramadan.Playlist.AdvanceReason;
import com.aldetro.mohamedramadan.Playlist.RepeatMode;
import com.aldetro.mohamedramadan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, as the adapter's row click listener (a
 * click plays the row) and as the adapter's context menu listener, which builds the per-row menus
 * handled in onContextItemSelected.
 */
public class Audio554439 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554439_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Static, so one ParentReachability instance serves every instance of this screen;
	 * isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Set only by onToolbarSwatchReady when it gets a real color (not -1), then painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;

	private static boolean enabled = true;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
	 * the share actions use it to build fallback text when a track gives nothing to share.
	 */
	int appNameResId = -1;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Lower-cases the fixed type name and adds a suffix, so it always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Remembers which sound action (one of the ringtone, notification or alarm menu group ids) and
	 * which row are waiting on a permission prompt or the write-settings screen. Every finishing
	 * path, whether granted, denied or cancelled, resets both to -1, and onActivityResult retries
	 * only when both hold real values.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	// context menu groups
	private static final int MENU_GROUP_RINGTONE = 1,
			MENU_GROUP_NOTIFICATION = 2,
			MENU_GROUP_ALARM = 3,
			MENU_GROUP_SHARE = 4,
			MENU_GROUP_TRACK_INFO = 6,
			MENU_GROUP_PLAY_LOCALLY = 11,
			MENU_GROUP_DOWNLOAD = 12,
			MENU_GROUP_CANCEL = 13,
			MENU_GROUP_PLAY = 14,
			MENU_GROUP_PLAY_CONTEXT = 15,
			MENU_GROUP_PAUSE = 16,
			MENU_GROUP_STOP = 17,
			MENU_GROUP_RESTART = 18,
			MENU_GROUP_DELETE = 19;

	/**
	 * Each flag controls both whether its entry is added to a row's context menu and whether
	 * onContextItemSelected acts on it, so turning one off hides the action and ignores stale
	 * selections.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created and registered in onStart, then unregistered and set to null in onStop; null
	 * therefore means not currently registered. The other two receiver fields follow the same
	 * rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action below is ignored unless the service holds this screen's playlist,
			// because the service is shared and its broadcasts may be about a playlist this screen
			// is not showing.
			String action = intent.getAction();

			// check if current playlist is playing, if not we do nothing
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
				String stateAsString = intent
						.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");
				intent.getIntExtra(
						"com.aldetro.mohamedramadan.extra.PLAYER_TYPE",
						0);
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateAsString);
				switch (state) {
					// Preparing starts a new track, so the seek bar and elapsed time go back to
					// zero and the pause button shows before any duration is known.
					case Preparing :
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing :
						updateSeekBarUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// In Paused the elapsed-time text starts blinking; every other state calls
					// stopBlinking so the time stays visible.
					case Paused :
						updatePlayPauseButtons(false);
						if (textBlinker != null) {
							textBlinker.start();
						}
						break;
					case Stopped :
						// seekBar is set to null in onStop, so it is looked up again here before
						// being reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop, any title other than the "no track" text is cleared to an
						// empty string, so a finished track's name does not linger.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							// there is no current track any more, so clear the saved title
							setTitleText("");
						}
						break;
					default :
						break;
				}
				// we need to update any visible track icons
				RecyclerView.Adapter adapter = playlistView
						.getAdapter();
				// Row icons depend on the playback state, so every state change redraws the list.
				// playlistView is assumed non-null because onCreate assigns it.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position is in the same units as the seek bar's max, which updateSeekBarUi
				// takes from getDuration, and TimeFormatter turns it into the elapsed-time text.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent
						.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
				// Example: an empty or missing title shows "no track"; a non-empty title arriving
				// while the service is Stopped and the title area shows something else becomes "",
				// which matches what the Stopped case does.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTitleText(title);
			}
			else if ("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// nothing to do when the track changes
			}
			else if ("com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {
				// An error message takes the title slot until the next title or state update
				// replaces it; a missing message leaves the title alone.
				String reason = intent
						.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
				if (reason != null) {
					setTitleText(reason);
				}
			}
		}
	}

	/**
	 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
	 * started; registered and cleared together with the other receivers.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

			}
			else if ("com.aldetro.mohamedramadan.SetRingtoneService.ERROR"
					.equals(action)) {

			}
		}
	}

	// indicates that we want to play right away
	private int autoPlayTrack = -1;
	// indicates that we need to sync but not autoplay
	private boolean needsTrackSync;
	/**
	 * Set true when the framework asks for a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the resource arrays describe a playlist that Audio554439_PlaylistManager must
	 * expand. It decides whether onStop saves the playlist and whether onRestart reloads it, and
	 * it is kept across recreation in the instance state.
	 */
	private boolean playlistExpandable;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Applies Audio554439_PlaylistManager's results: a load or expansion replaces the local
	 * playlist, a failed load falls back to expanding, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the local playlist is replaced: the service is re-pointed only
				// if it has no playlist or holds the same playlist this screen showed until now.
				// Computing it after the swap would compare against the new list instead.
				boolean syncService = audioService != null
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSamePlaylist(playlist));

				// Both modes are read before the swap and written onto the new playlist. Because
				// they come from preferences first, the user's saved shuffle and repeat override
				// whatever the loaded playlist carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// update the current playlist here
				Playlist current = Audio554439_PlaylistManager
						.getCurrentPlaylist();
				// A null current playlist means the manager has nothing to hand over, so the
				// screen keeps its old list and skips the save.
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the freshly loaded list back through the manager, which also makes it
					// the manager's current playlist.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						// Every place that hands the service a playlist also resets startIndex to
						// 0, and this code keeps that pattern.
						audioService.startIndex = 0;
					}

					updateSeekBarUi();

					// start blinker to indicate if player is in paused state
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (textBlinker != null) {
							textBlinker.start();
						}
					}
				}

			}
			else if ("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// When no saved playlist could be loaded, the screen rebuilds it from the resource
				// arrays through the manager's expand action.
				expandPlaylist();

			}
			else if ("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same swap as for a loaded playlist, but with no explicit save, since
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// progress is hidden even if no playlist came back.
				boolean syncService = audioService != null
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// update the current playlist here
				Playlist current = Audio554439_PlaylistManager
						.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();

			}
			else if ("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			}
			else if ("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the UI, by stopping the refresh progress that expandPlaylist started.
				String statusString = intent
						.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING :
							hideRefreshAction();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Inflated once by onCreateDialog for the track-info dialog; onPrepareDialog fills it from the
	 * trackInfo strings below, which are also saved and restored with the instance state.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, read from its scroll view in onSaveInstanceState and
	 * applied again after the dialog lays out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// track that is being downloaded to display metadata for
	AudioItem pendingItem;
	/**
	 * The running metadata lookup started by onPrepareDialog. It is cancelled when the progress
	 * dialog is cancelled and in onDestroy, and showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Declared volatile, so a write from any thread is seen by hasNewHtml on the UI thread. A live
	 * stream whose uri equals this value skips the lookup and shows empty metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it. It gates onPrepareDialog and makes onCreate ask for a fresh playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown by the adapter. onServiceConnected may replace it with the service's own
	 * instance, after which both sides share one object and its current index.
	 */
	private Playlist playlist;

	/**
	 * Created in onCreate; saveListState and restoreListScroll use it to keep the list position
	 * across visits.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; every use checks
	 * for null because the binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheInterface cacheClient;
	/**
	 * Reused by showToast so a new message replaces the previous one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	// flag indicating the refresh action item should be visible at next
	// opportunity
	private boolean progressStarted;
	// flag indicating we have an expandable playlist loading from json file
	// and need a refresh button
	private boolean refreshNeeded;

	/**
	 * Only startCacheSync creates a task, and only while this field is null; onStop cancels it and
	 * resets the field. It is not cleared when the task finishes, so each start/stop cycle runs at
	 * most one sync.
	 */
	private CacheSyncTask cacheSyncTask;

	// class to check the cache state of items in the playlist
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute, because the task reads the activity's playlist and
		 * services from its background thread.
		 */
		Audio554439 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			// Reads the activity's fields directly from the background thread, taking one snapshot
			// of the playlist reference for this pass.
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Connectivity is checked once per pass and decides whether queued downloads may
				// start.
				boolean online = NetworkUtils.isConnected();
				AudioService audioService = activity.audioService;

				if (audioService != null) {
					// Only when the service holds this playlist are rows compared with the
					// service's current item; otherwise every row is compared with
					// AudioItem.empty().
					boolean isAudioPlaylist = currentPlaylist.isSamePlaylist(audioService
							.getPlaylist());
					AudioItem cPlayItem = isAudioPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int size = currentPlaylist.size();
					// The loop checks for cancellation on every row so onStop can end a long pass
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String name = item.uri;

							boolean isCurrentItem = item.isSameAs(cPlayItem);
							if (activity.audioCacheService.hasItem(name)) {
								CacheItem ci = activity.audioCacheService
										.getItem(name);

								// A cached flag is kept only while the file is
								// still on disk. Otherwise the flag is dropped and the list is
								// redrawn.
								if (ci.cached) {
									// check if cached file still exists
									if (!activity.cachedFileExists(ci.fileName)) {
										// The row was marked cached but its file is gone, so the
										// flag is cleared and the list must be redrawn.
										activity.audioCacheService
												.setItemFlag(name, false);
										modified = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download that was never flagged gets the flag if
									// its file exists; if the file is missing, the state falls
									// back to NONE. Either way the row changed.
									if (activity.cachedFileExists(ci.fileName)) {
										activity.audioCacheService.setItemFlag(
												name, true);
									}
									else {
										activity.audioCacheService
												.setItemState(name,
														CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								// The state used below is read from the CacheItem fetched at the
								// top of this row's checks.
								CacheItem.CacheState state = ci.state;

								// Queued items start downloading only when online
								// and the item is a downloadable, non-live track.
								if (online
										&& (state == CacheItem.CacheState.QUEUED)) {
									// Queued rows start downloading only when the device is
									// online, and only for downloadable tracks that are not live
									// streams.
									if (item.isDownloadable()
											&& !(item.type
													.isLiveStream())) {
										activity.audioCacheService
												.downloadSimple(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!isAudioPlaylist || !isCurrentItem)) {
									// A PLAYING or STREAMING state on a row that is not the
									// service's current item is left over from earlier playback,
									// so it is set to STOPPED.
									activity.audioCacheService
											.setItemState(name,
													CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							if (isAudioPlaylist && isCurrentItem) {
								// confirm the state of the current item for the ui elements
								if (audioService.isPlaying()) {
									// The current row's state follows the service: streaming or
									// playing while it plays, PAUSED while paused. In any other
									// state, such as stopped, the row keeps what it had.
									if (audioService
											.isStreaming()) {
										activity.audioCacheService
												.setItemState(name,
														CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService
												.setItemState(name,
														CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(name,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else {
					// just do quick cache check, don't consider current
					// playback state
					int size = currentPlaylist.size();
					// Without the audio service only the disk checks run; player-driven states are
					// left unchanged.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String name = item.uri;
							if (activity.audioCacheService.hasItem(name)) {
								CacheItem ci = activity.audioCacheService
										.getItem(name);

								if (ci.cached) {
									if (!activity.cachedFileExists(ci.fileName)) {
										activity.audioCacheService
												.setItemFlag(name, false);
										modified = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(ci.fileName)) {
										activity.audioCacheService.setItemFlag(
												name, true);
									}
									else {
										activity.audioCacheService
												.setItemState(name,
														CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}

					}

				}
			}
			// Returned as a boxed Boolean; onPostExecute casts it back and redraws only when some
			// row changed.
			return modified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object modified) {

			// A cancelled task skips the redraw, and a missing list view is tolerated.
			if (!isCancelled()) {
				if ((Boolean)modified && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		}
	}

	/**
	 * Returns false for a null or empty file name or when the cache service is unbound; otherwise
	 * the name is resolved through the cache service's path and checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * The "requested" flags are set when bindService is called, so onStop can unbind even if the
	 * connection callback has not arrived yet.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Handles the playback service binding: stores the service, brings the controls up to date,
	 * reconciles the two playlists and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder holds a reference to the service; if that reference is empty,
			// audioService becomes null and the null checks below skip the playlist work.
			ServiceBinder binder = (ServiceBinder)service;
			Audio554439.this.audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBarUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (textBlinker != null) {
					textBlinker.start();
				}
			}

			// Example: if the service has no playlist or an empty one, it receives this one with
			// auto-play off. If it already holds the same playlist, this screen adopts the
			// service's instance and points the adapter at it, so both share order and current
			// index. If it holds a different non-empty playlist, it is left alone.
			if (playlist != null && audioService != null) {
				Playlist svcPL = audioService.getPlaylist();

				if ((svcPL == null) || svcPL.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

				}
				else if ((playlist.isSamePlaylist(svcPL))) {
					// use the service playlist instead of our local one
					playlist = svcPL;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPL);
					}

				}

				// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. Whichever
				// of this callback and refreshAdapter first has both a playlist and a service
				// plays it, then resets it to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					// consume the sync flag since a track is being played anyway
					needsTrackSync = false;
				}
				else {
					if (needsTrackSync) {
						playTrack(0);
						needsTrackSync = false;
					}
				}
			}
			// Icons are refreshed here because getShuffleMode and getRepeatMode may fall back to
			// the service's modes now that it is available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			// Starts the sync only if the cache service is bound too; the cache connection makes
			// the same call, so whichever connects second starts it.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Same binder pattern as the playback service; cacheBound lets startCacheSync and
			// onStop see that the cache side is ready.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Calls save on the shared "audio_cache.dat" and then mergeAndDelete on this screen's
			// own cache file, in that order, before any row checks run.
			audioCacheService.save("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio554439_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Checks the rows' cache states once both services are bound.
	 */
	private void startCacheSync() {
		// Needs both bindings because the task reads audioService and audioCacheService; the null
		// check stops a second task from starting.
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Before Android M there is no runtime check for writing system settings, so permission counts
	 * as granted.
	 */
	private boolean canWriteSettings() {
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		else {
			allowed = true;
		}
		return allowed;
	}

	/**
	 * Refreshes the seek bar and elapsed time once a second. It re-posts itself only while the
	 * service reports playing, so the ticking stops on pause or stop until updateSeekBarUi posts
	 * it again.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {

			if (audioService == null) {
				return;
			}
			else if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 from getPosition means no known position; the time text then reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}

	};

	/**
	 * Both colors start from a fixed color int until applyToolbarColors sets them from the toolbar
	 * theme or the swatch color.
	 */
	private int primaryIconColor = -536870913,
			secondaryIconColor = -536870913;

	/**
	 * baseColor -1 means "derive it": onCreate passes -1, so the icon color comes from the toolbar
	 * theme. onToolbarSwatchReady later passes the swatch body color, which is used directly.
	 */
	private void applyToolbarColors(int baseColor) {
		if (baseColor == -1) {
			int resid = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (resid != 0) {
				baseColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, resid));

				primaryIconColor = baseColor;
			}
		}
		else {
			primaryIconColor = baseColor;
		}

		// The secondary color, used for shuffle and repeat when they are off, starts equal to the
		// primary one and is dimmed only when the toolbar theme attribute resolves.
		secondaryIconColor = primaryIconColor;
		int resid = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (resid != 0) {
			baseColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, resid),
					primaryIconColor);
			secondaryIconColor = baseColor;
		}

		// Buttons, time labels and the title use the primary color; only the shuffle and repeat
		// indicators get the secondary one.
		ImageView playBtn = findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(primaryIconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(primaryIconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryIconColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryIconColor);
		}

		ImageView skipBackButton = findViewById(R.id.prev);
		if (skipBackButton != null) {
			skipBackButton.setColorFilter(primaryIconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView skipAheadButton = findViewById(R.id.next);
		if (skipAheadButton != null) {
			skipAheadButton.setColorFilter(primaryIconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryIconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryIconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryIconColor);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean shareActionEnabled = true;

	/**
	 * Exactly one of play and pause is visible. Pause shows only when started is true and the
	 * service holds this playlist, so a service playing another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean started) {
		boolean playing = started && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the request first so the permission callbacks know which sound to set and for which
	 * row. If storage permission is already granted, the sound is set at once and the pending
	 * values are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String prompt = getString(R.string.file_save_permission_request);

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain first, then request the permission once the user agrees
				showConfirmDialog(prompt, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							// OK asks for the permission with the stored request code, so
							// onRequestPermissionsResult can route it by menu group.
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(
										Audio554439.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE :
								// Cancel, any other button, or dismissing the dialog drops the
								// pending request, so a later permission result cannot act on it.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							default :
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});

			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat
						.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}

		}
		else {

			// The menu group id doubles as the request code and chooses the RingtoneManager type.
			// Example: MENU_GROUP_ALARM (3) sets the track as the alarm sound.
			switch (requestCode) {
				case MENU_GROUP_RINGTONE :
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION :
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM :
					setAsSound(trackIndex,
							RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu has run. If it is not there yet,
	 * progressStarted remembers the request and the menu code expands the item once it finds it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
		else {
			progressStarted = true;
		}
	}

	/**
	 * Clears progressStarted in every case, so a progress request made before the menu existed is
	 * dropped too.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	/**
	 * Asks the manager to load the saved playlist JSON file, passing a maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void refreshPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.aldetro.mohamedramadan.Audio554439.PlaylistManager.action.LOAD", null, this,
				Audio554439_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME",
				"Audio554439_playlist.json");
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The adapter is created on the first call and only given the new playlist afterwards. The
	 * saved scroll position is restored each time.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}
		else {
			if (playlistView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554439);
				playlistView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListScroll();

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					// Java binds && tighter than ||, so this reads "stopped, or paused on a
					// different playlist". Example: a service paused on this same playlist is not
					// restarted, while a stopped service or one paused on another list starts the
					// requested track.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					needsTrackSync = false;
				}
				else if (needsTrackSync) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					// With no track index given, the sync starts from track 0 under the same
					// condition, and the flag is consumed either way.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
					needsTrackSync = false;
				}
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * One named preferences file holds both the shuffle and repeat settings; saveListState uses
	 * the activity's own preferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.audioplayer.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The saved value wins. The fallback chain (playlist, then service, then OFF) runs only when
	 * loadRepeatMode returns null, which happens only when no preferences object is available,
	 * because the stored value defaults to OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private RepeatMode loadRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREF_REPEAT_MODE,
					RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			result = RepeatMode.valueOf(name);
		}
		return result;
	}

	/**
	 * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREF_SHUFFLE_MODE,
					ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(name);
		}
		return result;
	}

	/**
	 * Saves everything onCreate needs to rebuild the track-info dialog, the refresh state and the
	 * title after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// A non-null pendingItem means a metadata lookup was running; onCreate treats it as an
		// open track-info dialog when it restores.
		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll position is saved only while it is showing and its view exists;
		// otherwise the old trackInfoScrollY is not written.
		if (showingTrackInfo) {

			if (trackInfoView != null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					trackInfoScrollY = scroll.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLLER, trackInfoScrollY);
				}
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_PROGRESS_STARTED, progressStarted);
		outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

		// Restored in onCreate through setTitleText so the title line survives rotation.
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Key strings for the instance-state bundle; onSaveInstanceState and onCreate must use the
	 * same ones.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html",
			STATE_GETTING_TRACK_INFO = "GettingTrackInfo",
			STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
			STATE_TRACK_INFO_TITLE = "TrackInfoTitle",
			STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
			STATE_TRACK_INFO_ARTIST = "TrackInfoArtist",
			STATE_TRACK_INFO_YEAR = "TrackInfoYear",
			STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
			STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
			STATE_TRACK_INFO_SCROLLER = "TrackInfoScrollY",
			STATE_PROGRESS_STARTED = "StartProgressWhenActionReady",
			STATE_REFRESH_NEEDED = "NeedRefreshAction",
			STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable",
			STATE_STATUS_TEXT = "StatusText";

	/**
	 * Null whenever the menu has not been created or refresh is not offered, which
	 * showRefreshAction and hideRefreshAction check for.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * A null url never counts as new; any other url counts as new unless it equals lastBadHtml.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when writing system settings is not allowed. It stores the pending request, explains
	 * why, and on OK opens the system write-settings screen for this app with request code 50,
	 * which onActivityResult handles.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		String prompt = getString(
				R.string.write_settings_permission_request);
		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int button) {

				switch (button) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;

					default :
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface p1) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; the permission is checked again directly, because that is
		// what decides whether to go on.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// try to set ringtone again now
				if (pendingPermissionRequest != -1
						&& pendingTrackIndex != -1) {
					// Goes back through setSoundWithPermission, which may still ask for storage
					// permission before setting the sound.
					setSoundWithPermission(pendingPermissionRequest,
							pendingTrackIndex);
				}
			}
			else {
				// Still not allowed, so the pending sound request is dropped.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener handles both buttons and tells them apart by the BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE value; a back-press or outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Marks the lookup as finished, then posts the dialog work to uiHandler so removeDialog and
	 * showDialog run on the main looper.
	 */
	void showTrackInfo(final AudioItem metaItem, final TrackMetadata data) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(DLG_DYNA_RETRIEVING);
					// TrackMetadata.empty() is compared by identity, so it signals "no stream
					// data". Example: item title "News" with stream title "Live" gives "News", two
					// line separators, then "Live".
					if (data != null && data != TrackMetadata.empty()) {
						StringBuilder display = new StringBuilder();

						String sep = System.getProperty("line.separator");
						trackInfoTitle = (data.getStreamTitle().length() > 0
								? metaItem.title + sep + sep + data.getStreamTitle()
								: metaItem.title);
						// A non-zero status means the stream reports itself online; the lines that
						// follow give current and unique listeners, peak, maximum and bitrate.
						display.append(getString(data.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						display.append(sep);
						String current = getString(
								R.string.metadata_current_listeners, data.currentListeners,
								data.uniqueListeners);
						display.append(current);
						display.append(sep);
						String peak = getString(
								R.string.metadata_peak_listeners, data.peakListeners);
						display.append(peak);
						display.append(sep);
						String max = getString(
								R.string.metadata_max_listeners, data.maxListeners);
						display.append(max);
						display.append(sep);
						String bitrate = getString(R.string.metadata_bitrate,
								data.bitrate);
						display.append(bitrate);
						trackInfoShoutcast = display.toString();
					}
					else {
						trackInfoTitle = metaItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections; only the title, stream block and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = metaItem.description;

					// Each new dialog starts at the top rather than at a scroll offset kept from
					// the last one.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_DYNA_TRACK_INFO);

				}
			});
		}

	}

	/**
	 * The display rotation captured in onCreate; -1 until it is read.
	 */
	private int displayRotation = -1;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and then given each message, so repeated
			// toasts reuse one instance.
			if (toast == null) {
				toast = Toast.makeText(this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; the Paused state starts
	 * the timer and stopBlinking ends it.
	 */
	private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView
							.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView
							.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Stops only when the time view has been found, and leaves it visible so a blink cannot stop
	 * on the hidden phase.
	 */
	private void stopBlinking() {
		if (textBlinker != null && currentTimeView != null) {
			textBlinker.stop();

			currentTimeView
					.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;

	/**
	 * View references are looked up lazily by the setters. onStop sets titleView and seekBar to
	 * null, and playTrack clears titleView, so the next use looks them up again.
	 */
	private	SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private void setCurrentTimeText(String display) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(display);
		}
	}

	/**
	 * Cancels any metadata lookup and stops the blinker before teardown, so their callbacks find
	 * no pending work. audioService is set to null so later calls skip the service.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		textBlinker.stop();
		audioService = null;
		super.onDestroy();

	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				result = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				result = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				result = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(type));
		}
		return getString(result);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and,
	 * for ringtones only, phone support. Only then does SetRingtoneService receive the item, the
	 * playlist folder and the type. Each failure shows its own toast.
	 */
	private void setAsSound(int trackIndex, int type) {

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				// An out-of-range index is treated like a missing item rather than passed to
				// getItem.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				}
				else {
					// a ringtone can't be set on a device without phone support
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {

						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra(
								"com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);

					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}

	}

	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as "phone available"; only an explicit
		// PHONE_TYPE_NONE blocks ringtones.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	/**
	 * Teardown mirrors onStart: save an expandable playlist unless the manager is already saving
	 * or expanding, stop the cache sync, unbind both services, then unregister the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio554439_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, since it reads
		// audioCacheService.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never arrived, so the
		// binding made in onStart is always released.
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next start looks both views up again instead of reusing stale references.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * The playlist is set as the manager's current playlist before the SAVE intent is sent, so the
	 * service saves this exact list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.action.SAVE", null,
				this, Audio554439_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554439_playlist.json");
		Audio554439_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist: an EXPANDED status triggers a new expansion, a
		// SAVED status reloads with the same one-day limit onCreate uses, and any other status
		// changes nothing.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio554439_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a player-type change made in settings takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the service's START action and player type 0. The request flag stops onStart
		// from binding twice before the connection callback arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.aldetro.mohamedramadan.broadcast.STATE_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.ERROR");
			// Local broadcasts sent with the default category match these filters.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// create the receiver and register it to receive
			// our broadcasts from the service
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Registers for every manager outcome (loaded, not loaded, saved, expanded, error), all of
		// which PlaylistManagerReceiver handles.
		if (playlistManagerReceiver == null) {
			// receive notifications from the playlist manager
			IntentFilter filter = new IntentFilter(
					"com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date at once; if the service is not bound yet, the controls
		// show the idle state until onServiceConnected refreshes them.
		updateSeekBarUi();
	}

	/**
	 * Created while the activity is being built, so it posts to the main looper; showTrackInfo and
	 * the metadata fallbacks use it.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int initialColor, int bodyColor) {

		// -1 means no toolbar color was found, so the controls bar keeps its background; the icon
		// colors are still applied from bodyColor.
		if (initialColor != -1) {
			toolbarColor = initialColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All three receivers register and unregister through this one LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio554439_activity_title);

		// The controls layout is put into the stub. With an inflated id of -1 (no id) the inflated
		// root keeps the id from its own layout.
		ViewStub contentStub = findViewById(R.id.music_controls);
		if (contentStub != null) {
			contentStub.setLayoutResource(R.layout.music_controls);
			contentStub.setInflatedId(-1);
			// inflate and removes viewstub from viewhierarchy
			View contentView = contentStub.inflate();
			if (contentView == null) {
				contentStub.setVisibility(View.GONE);
			}

		}

		// Finds the transport and mode buttons once and routes their clicks to onClick; any button
		// missing from the layout is skipped.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton skipBackButton = findViewById(R.id.prev);
		if (skipBackButton != null) {
			skipBackButton.setOnClickListener(this);
		}

		ImageButton skipAheadButton = findViewById(R.id.next);
		if (skipAheadButton != null) {
			skipAheadButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		playlistView = findViewById(R.id.recycler);

		// Rows do not change the list's own size, so the RecyclerView can skip re-measuring itself
		// on adapter updates.
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AccentColors.getAppNameResId(this);
		}

		// True if the dialog was showing or a metadata lookup was pending when the state was
		// saved. Either case makes the playlist request use a zero age limit.
		boolean isShowingTrackInfo;
		if (savedInstanceState != null) {
			isShowingTrackInfo = savedInstanceState
					.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = isShowingTrackInfo;
			lastBadHtml = savedInstanceState
					.getString(STATE_LAST_BAD_HTML);
			pendingItem = savedInstanceState
					.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				isShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState
					.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(STATE_TRACK_INFO_SCROLLER, 0);
			// The restored title is applied at once through setTitleText so the bar shows it
			// before the service binds.
			statusText = savedInstanceState
					.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressStarted = savedInstanceState
					.getBoolean(STATE_PROGRESS_STARTED);
			refreshNeeded = savedInstanceState
					.getBoolean(STATE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState
					.getBoolean(STATE_PLAYLIST_EXPANDABLE);

		}
		else {
			isShowingTrackInfo = false;
		}

		// check if any of the activity intent extras are set
		Intent intent = getIntent();
		if (intent != null) {

			// -1 means no auto-play was requested by the launching intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		needsTrackSync = false;

		// When the manager is idle, the screen decides here whether to ask the manager for the
		// playlist or build it directly; otherwise it waits for the manager's broadcast.
		if (!Audio554439_PlaylistManager.isLoadingOrExpanding(this)) {
			// not already loading or expanding the playlist

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio554439_track_types,
					R.array.Audio554439_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// need to be refreshed only if >= 24 hours old
				long maxAge = !showingTrackInfo && !isShowingTrackInfo
						? 86400000L
						: 0L;
				// A later PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast delivers the result to
				// PlaylistManagerReceiver.
				refreshPlaylist(maxAge);
			}
			else {
				// build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// Uses the same path as expandPlaylist, so the playlists built in both places
				// agree.
				expander.path = "Audio554439/playlist_1";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
						R.array.Audio554439_track_files,
						R.array.Audio554439_track_titles,
						R.array.Audio554439_track_descriptions,
						R.array.Audio554439_track_types);
				// Stamps the built playlist with automatic loading, the saved modes and this
				// class's name as owner before it reaches the adapter.
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerName = getClass().getName();
				playlist = loaded.build();

				refreshAdapter();

			}
		}
		else {
			// When recreated, both flags were restored from the saved state; only on a fresh start
			// are they recomputed from the resource arrays.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio554439_track_types,
						R.array.Audio554439_track_files);
			}

			// If the manager is already expanding, the refresh progress is shown now so it stays
			// visible until the expanded broadcast arrives.
			if (Audio554439_PlaylistManager.isExpanding(this)) {
				// the playlist is being expanded, show the progress
				showRefreshAction();
			}

		}
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the ad into its container now; onDelayedAdLoad repeats the call.
		AdLoader.load(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the icon color from the toolbar theme until a swatch
		// color arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: each id is created once here and set up by onPrepareDialog every time it is
	 * shown; removeDialog discards one so the next show creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {

			case DLG_DYNA_TRACK_INFO :

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(
						this);
				trackInfoBuilder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Both OK and cancel clear the flag so a recreation does not
									// reopen the dialog.
									showingTrackInfo = false;
								}

							}).setOnCancelListener(
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {

									showingTrackInfo = false;
								}

							});

				dialog = trackInfoBuilder.create();
				break;
			// The indeterminate "getting track info" dialog; onPrepareDialog starts the actual
			// lookup when it is shown.
			case DLG_DYNA_RETRIEVING :
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String loadingMsg = getString(
						R.string.getting_track_info);
				progressDialog.setMessage(loadingMsg);
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {

									// Cancelling the progress dialog stops the running lookup and
									// removes the dialog, so a late result has nothing pending to
									// show.
									if (metadataTask != null) {
										metadataTask.cancel(true);
										metadataTask = null;
										pendingItem = null;
										removeDialog(DLG_DYNA_RETRIEVING);
									}
								}

							});
				break;

			default :
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share action is pinned to the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Refresh is offered only for playlists loaded from the JSON file. A progress request made
		// before the menu existed is carried out here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the menu to the base class overload that takes the inflater and a false flag.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each section (artist, album, year, stream block, description) shows its heading, rule and
	 * text only when its string is non-empty, and hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == DLG_DYNA_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing or empty title falls back to the "track has no title" text.
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
					titleView.setText(title);
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumline = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumView = trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumline != null) {
						albumline.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumline != null) {
						albumline.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearView = trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionView = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {

							// Scrolling waits until after layout, because before the description
							// is measured the scroll view cannot reach trackInfoScrollY.
							scrollView.post(new Runnable() {

									@Override
									public void run() {

										scrollView
												.scrollTo(0, trackInfoScrollY);
									}
								});
						}

					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

			}
		}
		else if (id == DLG_DYNA_RETRIEVING) {
			// Starting the lookup when the progress dialog is prepared ties it to the dialog being
			// shown. A null pendingItem posts the failure runnable instead.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri matches lastBadHtml skips the network lookup and
					// shows the dialog with empty metadata straight away.
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						// Live streams use a stream lookup; other tracks go through a
						// TrackInfoCallback to either an asset lookup or a remote lookup.
						StreamInfoTask streamTask = new StreamInfoTask(new Audio554439TrackLoadListener(this, item));
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}

				}
				else {
					pendingItem = item;
					TrackInfoCallback callback = new Audio554439TrackInfoReceiver(this, item);

					// check if it's a bundled asset
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						metadataTask = assetTask;
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder opens "a.mp3" as is.
							if (!(folder == null || "".equals(folder))) {
								assetName = folder + "/" + assetName;
							}

							assetTask.execute(new AssetFileDescriptor[]{getAssets()
									.openFd(assetName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and the
							// fallback runnable is posted, so the user still gets a result.
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Audio554439TrackInfoFallbackRunnable(this, item));
							}

						}
					}

					else {

						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						metadataTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}

				}
			}
			else {
				// nothing to retrieve
				if (uiHandler != null) {
					uiHandler.post(new Audio554439TrackInfoFailureRunnable(this));
				}
			}
		}
	}

	/**
	 * Routed by the menu group id used as the request code. The sound is set only when the first
	 * result is a grant; an empty result array counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		// The pending request is cleared whatever the outcome, so a later result cannot reuse it.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Every entry uses the row position as its item id and the action as its group id, which is
	 * how onContextItemSelected decodes it.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with phone support, the same condition
			// setAsSound enforces.
			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
			if (item != null) {
				addPlaybackAndCacheItems(menu, position, item);
			}

		}
	}

	/**
	 * Offers the play, pause, stop, restart and download groups that onContextItemSelected would
	 * act on for this row.
	 */
	private void addPlaybackAndCacheItems(ContextMenu menu, int position, AudioItem item) {
		menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
		// isCurrentPlaylistPlaying implies audioService is non-null, so the two service calls
		// below are only reached when it is.
		boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
		if (current && audioService.isPlaying()) {
			menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		}
		if (current && !audioService.isStopped()) {
			menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
		}
		// CacheItem.empty() stands in when there is no cache entry, so cacheItem is never null
		// below.
		CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri)
				? audioCacheService.getItem(item.uri)
				: CacheItem.empty();
		// Restart is offered for the service's current row or for any row with a cache entry,
		// matching the two branches onContextItemSelected handles.
		if (current || audioCacheService != null && audioCacheService.hasItem(item.uri)) {
			menu.add(MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
		}
		// Download actions are for downloadable, non-live tracks only: delete once cached, cancel
		// while queued or downloading, otherwise download-and-play or download.
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			if (cacheItem.cached) {
				menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
			}
			else if (audioCacheService != null && (cacheItem.state == CacheItem.CacheState.QUEUED
					|| cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
				menu.add(MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else {
				menu.add(MENU_GROUP_PLAY_LOCALLY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Moves the local current index first, then, if the adapter has an item at that offset and the
	 * service is available, gives the service this playlist and sends its play action with the
	 * track index. If either is missing, only the local index moves.
	 */
	private void playTrack(int trackOffset) {

		Playlist playlist = this.playlist;

		if (playlist != null) {

			playlist.setCurrentIndex(trackOffset);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView
				.getAdapter();
		AudioItem item = adapter != null
				? (AudioItem)adapter.getItem(trackOffset)
				: null;

		if (item != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Sending the play action through startService keeps the service running on its
				// own, not only while this screen is bound to it.
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", trackOffset);
				startService(intent);

				// Cleared so the next title update looks up the view again.
				titleView = null;

				// If not bound yet, the same play intent is used to bind; onServiceConnected then
				// refreshes the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else {

					updateSeekBarUi();
				}

			}
		}
	}

	@Override
	public final void onItemClick(int index) {

		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * The last text given to setTitleText. Other code compares it with the "no track" text to
	 * decide whether the title may be replaced, and it is saved with the instance state.
	 */
	private String statusText;
	protected RecyclerView playlistView;
	private PlayerType playerType = PlayerType.STREAM;

	private void updateSeekBarUi() {
		// Always looks up the seek bar again, since onStop clears the reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls become live only when the service holds this playlist; otherwise the else
			// branch resets everything to the idle "no track" display.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only if nothing is shown yet or it
					// shows "no track", so an error message or status already on screen is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 means unknown and shows 0:00 as the total.
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1
							? TimeFormatter.format(duration)
							: "0:00");

					// Restarts the once-a-second refresh only while playing; progressRunnable
					// keeps re-posting itself until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every call; it always reads the current
				// audioService, so a reconnect needs no extra wiring.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only changes made by the user seek the service, so the programmatic
							// setProgress calls above do not cause seeks.
							if (fromUser) {
								if (audioService != null) {
									if (isCurrentPlaylistPlaying()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}

							}

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

					});

				updatePlayPauseButtons(audioService.isPlaying());

			}
			else {
				// Idle display: seek bar disabled at zero, play button shown, times at 0:00, title
				// "no track", no blinking, and rows redrawn so none shows a playing state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	private void setTotalTimeText(String display) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(display);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTitleText(String display) {
		statusText = display;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(display);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateContextMenu; the group id picks the
		// action.
		int position = item.getItemId();

		if (position != RecyclerView.NO_POSITION) {
			int group = item.getGroupId();

			Intent intent = null;

			switch (group) {
				case MENU_GROUP_RINGTONE :
					if (ringtoneMenuEnabled) {
						// Writing system settings is checked first; storage permission is handled
						// afterwards inside setSoundWithPermission.
						if (canWriteSettings()) {
							setSoundWithPermission(
									MENU_GROUP_RINGTONE,
									position);
						}
						else {
							requestWriteSettingsThenSet(
									MENU_GROUP_RINGTONE,
									position);
						}
					}

					break;
				case MENU_GROUP_NOTIFICATION :
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(
									MENU_GROUP_NOTIFICATION,
									position);
						}
						else {
							requestWriteSettingsThenSet(
									MENU_GROUP_NOTIFICATION,
									position);
						}
					}
					break;

				case MENU_GROUP_ALARM :
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(
									MENU_GROUP_ALARM,
									position);
						}
						else {
							requestWriteSettingsThenSet(
									MENU_GROUP_ALARM,
									position);
						}
					}
					break;

				case MENU_GROUP_PLAY :
				case MENU_GROUP_PLAY_CONTEXT :

					// plays the selected track
					playTrack(position);
					// The event name and title are computed here and their results are not stored.
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_SHARE :
					if (shareMenuEnabled) {
						Playlist pl = playlist;

						AudioItem shareItem = null;
						if (pl != null) {
							shareItem = pl.getItem(position);

							if (shareItem != null) {
								// Example: a track titled "Song" with artist "Band" and a
								// shareable uri gives the listening_to text around "Song (Band) "
								// followed by the uri.
								String extraText = buildShareText(shareItem);
								String errorText = null;
								if (extraText.length() == 0) {
									String defaultText = AccentColors
											.getAppName(this, appNameResId);
									errorText = getString(R.string.listening_to,
											defaultText);
								}
								else {
									errorText = extraText;
								}
								// Sent as a plain-text ACTION_SEND, so any app that takes text can
								// receive it.
								Intent share = new Intent(Intent.ACTION_SEND);

								share.setType("text/plain");

								share.putExtra(Intent.EXTRA_TEXT, errorText);

								intent = share;
							}
							else {

								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {

							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case MENU_GROUP_PAUSE :

					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds; for any other row the selection is ignored.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
					break;

				case MENU_GROUP_STOP :

					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
					break;

				// On the service's current row, restart seeks to 0 and resets the cached size to
				// 0. On any other row only the cached size is reset. The list is redrawn when
				// either happened.
				case MENU_GROUP_RESTART :

					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemSize(
										playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemSize(
									playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = playlistView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_GROUP_PLAY_LOCALLY :

					// Download-and-play builds an AudioService PLAY intent carrying the row index,
					// player type 0, playlist id, manager prefix and title, wraps it in a
					// PendingIntent, and hands it to the cache download so playback can start once
					// the file arrives.
					AudioItem downloadResItem = (playlist != null
							? playlist.getItem(position)
							: null);
					if (downloadResItem != null) {
						if (downloadResItem.isDownloadable()
								&& !(downloadResItem.type
								.isLiveStream())) {

							PendingIntent playIntent = null;
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), so the play intent and the nested load intent
							// stay separate.
							int reqCode = RequestCodes.next();

							Playlist pl = playlist;
							String title = downloadResItem.title;

							Intent intent2 = new Intent(
									"com.aldetro.mohamedramadan.audio.action.PLAY", null, this,
									AudioService.class);
							intent2.putExtra(
									"com.aldetro.mohamedramadan.extra.TRACK_INDEX",
									position);
							intent2.putExtra(
								"com.aldetro.mohamedramadan.extra.PLAYER_TYPE",
								0);
							if (pl != null) {
								intent2.putExtra(
										"com.aldetro.mohamedramadan.extra.PLAYLIST_ID",
										pl.id);
							}

							intent2.putExtra(
									"com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX",
									Audio554439_PlaylistManager.getActionPrefix());
							if (title != null && !(title.isEmpty())) {
								intent2.putExtra(
										"com.aldetro.mohamedramadan.extra.TITLE",
										title);
							}

							// The nested load intent lets the service reload this playlist from
							// its JSON file if it does not already hold it when the download
							// finishes.
							Intent loadIntent = Audio554439_PlaylistManager
									.createLoadIntent(this, "Audio554439_playlist.json");

							intent2.putExtra(
									"com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											loadIntent, 0));

							playIntent = PendingIntent.getService(this,
									reqCode, intent2, 0);

							if (playIntent != null) {
								// When the cache service is not bound, the same download is asked
								// for through a DOWNLOAD intent with the uri, AUTOPLAY true and
								// the pending play intent.
								if (audioCacheService != null) {
									audioCacheService
											.download(downloadResItem.uri,
													false, true,
													playIntent);
								}
								else {
									Intent cacheIntent = new Intent(
											"com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent
											.putExtra(
													"com.aldetro.mohamedramadan.extra.FROM_URI",
													downloadResItem.uri);
									cacheIntent
											.putExtra(
													"com.aldetro.mohamedramadan.extra.AUTOPLAY",
													true);
									cacheIntent
											.putExtra(
													"com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT",
													playIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// A plain download uses downloadSimple when bound, or a DOWNLOAD intent with
				// AUTOPLAY false otherwise; live or non-downloadable tracks are ignored.
				case MENU_GROUP_DOWNLOAD :

					AudioItem downloadItem = (playlist != null
							? playlist.getItem(position)
							: null);
					if (downloadItem != null) {
						if (downloadItem.isDownloadable()
								&& !(downloadItem.type
								.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService
										.downloadSimple(downloadItem.uri);
							}
							else {
								Intent cacheIntent = new Intent(
										"com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.aldetro.mohamedramadan.extra.FROM_URI",
												downloadItem.uri);
								cacheIntent
										.putExtra(
											"com.aldetro.mohamedramadan.extra.AUTOPLAY",
											false);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; with no binding the selection is
				// consumed without effect.
				case MENU_GROUP_CANCEL :

					if (playlist != null && audioCacheService != null) {
						AudioItem downloadResumeItem = playlist.getItem(position);
						if (downloadResumeItem != null) {
							audioCacheService
									.cancelDownload(
											downloadResumeItem.uri);
						}
					}
					break;

				// Deleting works with or without the binding, falling back to a DELETE intent
				// carrying the uri.
				case MENU_GROUP_DELETE :

					AudioItem deleteItem = (playlist != null
							? playlist.getItem(position)
							: null);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(
									deleteItem.uri);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.aldetro.mohamedramadan.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.aldetro.mohamedramadan.extra.FROM_URI",
											deleteItem.uri);
							startService(cacheIntent);
						}
					}
					break;

				case MENU_GROUP_TRACK_INFO :

					if (playlist != null) {
						AudioItem metaItem = playlist.getItem(position);
						if (metaItem != null) {
							// The item is stored before showDialog because onPrepareDialog reads
							// pendingItem to start the matching lookup.
							pendingItem = metaItem;
							showDialog(DLG_DYNA_RETRIEVING);
						}
					}

					break;

				default :
					return super.onContextItemSelected(item);
			}

			return true;

		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Example: title "T", album "A", artist "B", year "Y" gives "T (A, B, Y)"; with only a year it
	 * gives "T (Y)". A shareable uri is added after a space. With no title, the uri alone is used.
	 * The result is always wrapped in the listening_to text.
	 */
	private String buildShareText(AudioItem item) {
		String titleText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder albumBuilder = new StringBuilder();
					albumBuilder.append(title).append(" (");
					if (hasAlbum) {
						albumBuilder.append(album);
						if (hasArtist) {
							albumBuilder.append(", ").append(artist);
						}
						if (hasYear) {
							albumBuilder.append(", ").append(year);
						}
					}
					else if (hasArtist) {
						albumBuilder.append(artist);
						if (hasYear) {
							albumBuilder.append(", ").append(year);
						}
					}
					else {
						if (hasYear) {
							albumBuilder.append(year);
						}
					}

					albumBuilder.append(")");
					title = albumBuilder.toString();
				}

				// Only items that report a shareable uri have it appended, so other addresses are
				// not put into shared text.
				if (item.hasShareableUri()) {
					titleText = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					titleText = title;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					titleText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, titleText);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {

					// Play always hands the service this playlist and asks it to play the local
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX",
							playlist != null
									? playlist.getCurrentIndex()
									: 0);
					serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);

				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);

				}
			}
			else if (viewId == R.id.prev) {
				// the service is only used if it's playing this playlist
				if (isCurrentPlaylistPlaying()) {
					// When the service holds another playlist or none, prev and next only move
					// this screen's selection and redraw the list; nothing plays.
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				else {

					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
					else {

						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			}
			else if (viewId == R.id.next) {
				// the service is only used if it's playing this playlist
				if (isCurrentPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);

				}
				else {

					if (playlist != null) {
						AdvanceReason reason = AdvanceReason.MANUAL;
						playlist.advance(reason);
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
					else {

						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					}
				}

			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle switches between its two modes, and each change is saved and announced
				// with a toast.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
			}

		}
	}

	/**
	 * Updates the local playlist, then the service's playlist, then the icon and the saved
	 * preference, and finally shows the optional message.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled only when hasSameOrder reports it differs from the
			// local order; with no local playlist it is always shuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after
				// this call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service through setRepeatMode and straight into the local playlist field,
	 * then is saved and announced like shuffle.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True whenever the service holds this same playlist, whether playing, paused or stopped; the
	 * name does not require actual playback.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	// hands the loaded playlist to the service, keeping the current track if the
	// service is already playing the same playlist
	private void syncServicePlaylist(Playlist loaded) {
		// Example: the service plays item X at index 3 of its copy, and the newly loaded list has
		// X at index 5. indexOf (or, failing that, a uri match) finds 5 and makes it the loaded
		// list's current index before the service receives it.
		if (audioService != null && loaded != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.validate();
				// If the service's playlist is this screen's current object, the index needs no
				// mapping. If it is an unrelated playlist, the method returns without touching the
				// service.
				if (!playing.equals(playlist)) {
					if (!playing.isSamePlaylist(loaded)) {
						return;
					}
					int trackIndex = playing.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service reports as current; otherwise the item is searched for in the loaded
					// list.
					if (trackIndex == -1
							|| !AudioItem.areSame(playing.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loaded.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loaded.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's current index
					// unchanged.
					if (loaded.isValidIndex(trackIndex)) {
						loaded.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes the service's playback state so row icons render correctly
				// before the next broadcast.
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * SHUFFLE only recolors with the primary color and keeps the current drawable; SEQUENTIAL and
	 * any other mode reset the drawable and use the dimmer secondary color.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL :
					indicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryIconColor;
					break;
				case SHUFFLE :
					color = primaryIconColor;
					break;
				default :
					indicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the same repeat drawable and differ only in tint; ONE_TRACK has its
	 * own drawable.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int color;
			switch (mode) {
				case OFF :
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryIconColor;
					break;
				case ONE_TRACK :
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryIconColor;
					break;
				case ALL_TRACKS :
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryIconColor;
					break;
				default :
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * These keys hold the saved modes, so changing them makes previously saved settings fall back
	 * to their defaults.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE",
			PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Keys in the activity's own preferences file, written by saveListState.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";

	private static final String CURRENT_TRACK_KEY = "currentTrack", LIST_INDEX_KEY = "listIndex";

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's playback state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int scrollPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (scrollPosition == RecyclerView.NO_POSITION) {
				scrollPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, scrollPosition);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY,
								playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or the top if none was saved; refreshAdapter calls it after every
	 * playlist change.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The repeat items act only when a playlist exists; without one they fall through to the
		// base class.
		switch (item.getItemId()) {
			case R.id.repeat_mode_off :
				if (playlist != null) {
					RepeatMode mode = RepeatMode.OFF;
					setRepeatMode(mode, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					return true;
				}
				break;

			case R.id.repeat_mode_all :
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					return true;
				}
				break;

			case R.id.refresh : {
				// The scroll position is saved before expanding, so the rebuilt list reopens at
				// the same place.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.stop : {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				return true;
			}

			// The shuffle items act and then fall through to the base class instead of returning
			// true.
			case R.id.shuffle_mode_off : {
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_on : {
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			// Shares the service's now-playing text plus its shareable uri. If nothing is playing,
			// it shares the selected playlist item; if that gives nothing, it shares the app name.
			case R.id.share : {
				String defaultArtistAndTitle = "";

				// gets the now playing item
				boolean isNowPlaying = audioService != null
						&& audioService.hasTrack();
				if (isNowPlaying) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						defaultArtistAndTitle = getString(
								R.string.listening_to, title);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.hasShareableUri()) {
						String comment = nowPlaying.uri;

						if (defaultArtistAndTitle.length() > 0) {
							defaultArtistAndTitle += " ";
						}
						defaultArtistAndTitle += comment;

					}

				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// share the most recently selected playlist item
					defaultArtistAndTitle = buildShareText(playlist.getCurrentItem());
				}
				String text = null;
				if (defaultArtistAndTitle.length() == 0) {
					text = getString(R.string.listening_to,
							AccentColors.getAppName(this, appNameResId));
				}
				else {
					text = defaultArtistAndTitle;
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ticks the sub-menu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check which one is selected on sub menu and mark it
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int resId = mode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int resId;
				switch (mode) {
					// default is listed together with OFF, so an unexpected mode ticks "repeat
					// off".
					default :
					case OFF :
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets an empty playlist shell (path, automatic loading, saved modes, owner) as the manager's
	 * current playlist, then sends the EXPAND action with the resource array ids and file name.
	 * The expanded broadcast later delivers the filled list.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.aldetro.mohamedramadan.Audio554439.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio554439_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Audio554439/playlist_1";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = this.getClass().getName();
		Audio554439_PlaylistManager
				.setCurrentPlaylist(expander.build());
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio554439_track_files);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio554439_track_titles);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio554439_track_descriptions);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio554439_track_types);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME",
				"Audio554439_playlist.json");
		// Asks the manager to save after expanding, which is why the expanded branch of
		// PlaylistManagerReceiver does not save itself.
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	public void onPause() {

		super.onPause();

		// The list position and playback state are saved every time the screen leaves the
		// foreground.
		saveListState();

		retainingInstance = false;

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DLG_DYNA_TRACK_INFO = 2,
			DLG_DYNA_RETRIEVING = 3;

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

}
