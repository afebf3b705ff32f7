/*
 * Drives a playlist screen that lists audio tracks in a RecyclerView and controls playback through
 * a bound AudioService and a bound AudioCacheService. onStart binds both services and registers
 * local broadcast receivers; onStop saves an expandable playlist unless the manager reports busy,
 * cancels the cache sync, unbinds and unregisters. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by a playlist manager service that
 * announces the result by broadcast, after which the activity swaps in the new copy and hands it
 * to the audio service. Once both services are connected, a background task checks each row's
 * cache entry against files on disk and against the service's playback state. Shuffle and repeat
 * choices persist in shared preferences, and the row context menu covers playback, caching,
 * sharing, track info and setting a track as ringtone, notification or alarm sound behind
 * permission checks.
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
 * Serves as the View.OnClickListener for the control strip and as both the item-click and
 * context-menu listener for playlist rows; refreshPlaylistAdapter hands this activity to the
 * adapter, so row taps arrive in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio608919 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/* App specific constants */

	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the managed dialogs: showDialog(GETTING_TRACK_INFO_DIALOG) puts up the progress
	 * dialog whose onPrepareDialog starts the metadata fetch, and showTrackInfo later removes it
	 * and shows TRACK_INFO_DIALOG with the results.
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Context menu group ids; onContextItemSelected switches on the group and reads the row from
	 * the item id. The three sound tags are also passed as runtime permission request codes, so
	 * onRequestPermissionsResult can tell whether a ringtone, notification or alarm sound was
	 * asked for.
	 */
	private static final int MENU_ITEM_TAG_SET_RINGTONE = 1;
	private static final int MENU_ITEM_TAG_SET_NOTIFICATION = 2;
	private static final int MENU_ITEM_TAG_SET_ALARM = 3;
	private static final int MENU_ITEM_TAG_SHARE = 4;
	private static final int MENU_ITEM_TAG_TRACK_INFO = 6;
	/**
	 * Request code for the system write-settings screen started by requestWriteSettings;
	 * onActivityResult matches it to resume the sound request saved in pendingRequestCode and
	 * pendingTrackIndex.
	 */
	private static final int Audio_CODE_SETTINGS = 50;

	/* Activity data */

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one reachability checker;
	 * isParentReachable is its only use here.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	/**
	 * A value of -1 means the app name resource has not been looked up yet; onCreate resolves it
	 * once, and both share paths use it for their fallback text.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * Carry a sound request across dialogs, the settings screen and the permission callback: the
	 * code is one of the three sound tags and the index is the playlist row. Both are -1 when
	 * nothing is pending; a grant, a denial, a cancel and the direct path each reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;		// We'll fix this up in onStart.
	/**
	 * Created lazily and reused by showToast, so a quick series of shuffle or repeat taps updates
	 * the text of one toast instead of creating a new toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls and mode indicators; these initial values last only until
	 * applyThemeColors runs at the end of onCreate and again when the toolbar swatch is ready.
	 * activeColor marks an enabled mode, inactiveColor a disabled one.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/* Audio Service */

	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
	 * them, so broadcasts are handled only while the activity is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared against the no_track string to decide whether incoming
	 * now-playing text may replace it.
	 */
	private String statusText;
	/**
	 * Connection for the audio service; its callbacks run on the main thread, so they update views
	 * directly.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference; the result may be null,
			// which the checks below allow for.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// When the service already holds this playlist and is paused, the current-time label
			// starts blinking as a paused cue, matching what the state broadcast does for Paused.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if (blinker != null)
					blinker.start();
			// Reconciles the activity's playlist with the service's: an identical non-empty
			// playlist in the service is adopted so its current track and state survive, an empty
			// or missing one is replaced with ours, and a different non-empty playlist is left in
			// the service untouched.
			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				if (savedPlaylist != null && savedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(savedPlaylist)) {
						// Prefer the service's copy of this playlist.
						playlist = savedPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Fully reload adapter...
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				} else {
					// Otherwise, hand our playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A track requested by the launching intent takes priority over a pending refresh;
				// both are consumed here so neither fires again on a later connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators follow the saved preferences first, so they show the chosen modes
			// even before a playlist has loaded.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
			// Does nothing unless the cache service has also connected; whichever connection
			// arrives second starts the sync.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	// Audio

	private Playlist playlist;
	/**
	 * True when the resource arrays describe tracks that the playlist manager must expand; then
	 * the playlist is loaded from and saved to its JSON file through the manager instead of being
	 * built directly.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private int lastRotation = -1;
	private boolean retainingConfig;
	private AudioService audioService;

	/* Audio Cache Service */
	private AudioCacheService audioCacheService;
	private AudioCacheInterface pendingService;
	private Audio608919.CacheSyncTask cacheSyncTask;
	/**
	 * Connection for the cache service, bound in onStart alongside the audio service and released
	 * in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// Both calls return before startCacheSync runs, so the sync begins only after them.
			audioCacheService.save("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio608919_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingService = null;
		}
	};
	/**
	 * Same pairing as serviceBound and bindRequested: cacheBindRequested is set at bindService and
	 * drives the unbind in onStop, while cacheBound is set only once connected.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Checks the rows' cache states once both services are bound.
	 */
	private void startCacheSync() {
		// Called from both connection callbacks because either service may connect first. The null
		// check allows one task per started period: cacheSyncTask is cleared only in onStop, so a
		// reconnect while started does not begin a second pass.
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference, so it must be
			// set before execute.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	/* Views */

	private SeekBar seekBar;
	/**
	 * View references found lazily with findViewById on first use; onStop and playTrack drop some
	 * of them so they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/* Notifications */

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/* General Menu */

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/* Scrolling/list */

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/* Animations */
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label. blinkVisible starts false, so the first tick hides
	 * the label and sets the flag, the next shows it: hidden, shown, hidden, and so on until
	 * stopBlink forces it visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/* Intent variables */

	private int autoPlayTrack = -1;					// Can be set from the launching intent.
	// Track Info dialog which is created on demand.

	boolean showingTrackInfo;
	/**
	 * The track info dialog's content lives in these fields so that onSaveInstanceState can store
	 * it, onCreate can restore it and onPrepareDialog can rebuild the dialog from it after
	 * recreation; trackInfoView is the inflated layout the dialog reuses.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null from the menu tap until showTrackInfo, a
	 * failure or a cancel clears it, and it is saved so a fetch cut off by recreation can be
	 * started again.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URL for which hasNewHtml returns false; onPrepareDialog then skips the stream
	 * lookup and shows empty metadata. It is carried across recreation in the saved state.
	 */
	volatile String lastBadHtml;

	/* Menus */

	private MenuItem refreshItem;							// Element of Options Menu we might need to hide.
	/**
	 * refreshRunning remembers a request to show refresh progress made before the menu item
	 * existed, and onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh item
	 * is kept in the menu at all; both are saved across recreation.
	 */
	private boolean refreshRunning;
	private boolean refreshNeeded;

	/* Miscellaneous */

	private final Handler handler = new Handler();

	/**
	 * Lower-cases the fixed prefix and appends the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Expanding the refresh item's action view shows progress. If the options menu has not been
	 * created yet, the request is recorded in refreshRunning instead.
	 */
	private void startRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshRunning = false;
		} else
			refreshRunning = true;		// Started once the menu item exists.
	}
	/**
	 * Works with or without the menu item; in both cases a deferred start request is dropped.
	 */
	private void stopRefreshAction() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshRunning = false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Builds the share text for one row. With title "Song", album "Best", no artist and genre
	 * "Jazz" the text becomes "Song (Best, Jazz)", and a shareable URI is then appended after a
	 * space. Without a title only the URI is used, and a null item or null URI gives an empty
	 * string, which is still passed through the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			desc = item.title;
			if (desc != null && desc.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String genre = item.genre;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				// Parentheses appear only when at least one of album, artist and genre is
				// non-empty, and the present ones are joined with ", " in that fixed order.
				if (hasAlbum || hasArtist || hasGenre) {
					desc += " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
						}
						if (hasGenre) {
							desc += ", " + genre;
						}
					} else if (hasArtist) {
						desc += artist;
						if (hasGenre) {
							desc += ", " + genre;
						}
					} else if (hasGenre) {
						desc += genre;
					}
					desc += ")";
				}
				if (item.hasShareableUri()) {
					if (desc.length() > 0)
						desc += " ";
					desc += item.uri;
				}
			} else {
				desc = item.uri;
				if (desc == null || desc.length() <= 0)
					desc = "";
			}
		}
		// The share caller tests the length of this formatted result to decide whether to fall
		// back to the app name.
		return getString(R.string.listening_to, desc);
	}
	private void requestSoundPermission(int ringtoneType, int trackIndex) {
		boolean doIt = true;
		// Stored first so the dialog callbacks and onRequestPermissionsResult can find the sound
		// type and row after this method has returned.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			doIt = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask again...
								ActivityCompat.requestPermissions(Audio608919.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Dismiss silently.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The answer arrives in onRequestPermissionsResult, which reads the track from
				// pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);           // Then, the permission callback...
			}
		}
		// Only reached at once when storage permission is already held.
		if (doIt) {
			// Maps the menu tag to the RingtoneManager type; any other tag falls through without
			// action but still clears the pending values below.
			switch (ringtoneType) {
				case MENU_ITEM_TAG_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ITEM_TAG_SET_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ITEM_TAG_SET_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Reached only when the permission was already held; the asynchronous paths clear
			// these values in their own callbacks.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to read the saved JSON playlist, accepting a copy no older
	 * than maxAge milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.action.LOAD", null, this, Audio608919_PlaylistManager.class);
		loadIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio608919_playlist.json");
		loadIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	/**
	 * Receives the fetched metadata and posts the dialog work to the handler, which was created on
	 * the main thread, so it runs there whichever thread calls this. The task and pending item are
	 * cleared first, so a state save after this point no longer restores an unfinished fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String dataString;
					// Compared by reference, so only null or the exact instance from
					// TrackMetadata.empty() counts as no data; then only the title and description
					// are shown.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						dataString = "";
					} else {
						// The body has five lines: online or offline status, current and unique
						// listeners, peak, maximum and bitrate. A non-empty stream title is added
						// under the item title after a blank line.
						String newLine = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
						else
							trackInfoTitle = item.title;
						dataString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						dataString += newLine;
						dataString += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						dataString += newLine;
						dataString += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						dataString += newLine;
						dataString += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						dataString += newLine;
						dataString += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// in this dialog.
					trackInfoShoutcast = dataString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Resets the scroll so a new dialog opens at the top; a restored dialog gets
					// its saved offset from onCreate instead.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
	}
	/* Shuffle Mode */

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE only retints and keeps the current drawable; SEQUENTIAL and any other mode reset
		// the shuffle icon with the inactive tint.
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Applies the mode to both the activity's playlist and the service's copy, redraws the
	 * indicator and persists the mode name under PLAYLIST_MODE. The toast appears only for a
	 * non-empty message, so the options menu, which passes null, changes the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			// The service copy is reshuffled only when its order differs from ours, so when both
			// references are the same list, or the orders already agree, it is not shuffled a
			// second time.
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(newMode);
		// commit returns after writing, and getEffectiveShuffleMode, which reads these preferences
		// first, sees the new mode right away.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	/* Repeat mode */

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF and ALL_TRACKS share the repeat drawable and differ in tint; ONE_TRACK swaps to the
		// repeat-one drawable with the active tint.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Sets the mode on the service, then on the local playlist, then on the indicator, and saves
	 * it under REPEAT_MODE, which getEffectiveRepeatMode reads before either playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		// And save in preferences.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and other cancels, which the click listener never sees.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	/* Play/Pause buttons */

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service is playing this activity's playlist; in
		// every other case the play button shows, so once both are found exactly one of them is
		// visible.
		boolean isMine = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isMine)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isMine)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * A null URL counts as not new, so a stream item without a URI goes straight to empty
	 * metadata.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	private void showToast(String toastMsg) {
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}
	/**
	 * On the positive button, opens the system screen where the user lets this package change
	 * system settings; returning lands in onActivityResult with Audio_CODE_SETTINGS, which calls
	 * requestSoundPermission with the stored values.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI points the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
						startActivityForResult(intent, Audio_CODE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Dismiss silently.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	/**
	 * A toolbarTint of -1 means no colour was supplied, so the icon colour is derived from the
	 * toolbar theme; if that attribute is missing, activeColor keeps its previous value.
	 * inactiveColor starts equal to activeColor and is dimmed from it when the theme is available.
	 */
	private void applyThemeColors(int toolbarTint) {
		if (toolbarTint == -1) {
			int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorId != 0) {
				toolbarTint = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, colorId));
				activeColor = toolbarTint;
			}
		} else {
			activeColor = toolbarTint;
		}
		inactiveColor = activeColor;
		int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorId != 0) {
			inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, colorId), activeColor);
		}
		// Play, pause, previous, next, the title and both time labels use the active colour; the
		// mode indicators start inactive until their update methods retint them.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView txtView = (TextView)findViewById(R.id.track_title);
		if (txtView != null)
			txtView.setTextColor(activeColor);
		txtView = (TextView)findViewById(R.id.time_current);
		if (txtView != null)
			txtView.setTextColor(activeColor);
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		txtView = (TextView)findViewById(R.id.time_total);
		if (txtView != null)
			txtView.setTextColor(activeColor);
	}
	/**
	 * Checks in turn for mounted external storage, a playlist, a valid row and a non-live item,
	 * then hands the item, the playlist folder and the type to SetRingtoneService, whose outcome
	 * comes back as a broadcast to SetRingtoneReceiver. Each failed check shows its own long
	 * toast.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	/**
	 * Moves the local cursor first, then looks the row up through the adapter; when the adapter or
	 * service is missing, only the cursor moves. Otherwise the whole playlist goes to the service
	 * and a play intent carries the row index, so the service plays that row of the list it was
	 * just given.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioItem item = null;
		// recyclerView is set in onCreate, which runs before any caller of this method.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent mediaIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			mediaIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", trackIndex);
			startService(mediaIntent);
			// Dropped so that setTrackTitle looks the view up again.
			trackTitleView = null;				// Will be reacquired.
			// Binding with the play intent covers a service that is not yet connected;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(mediaIntent, audioConnection, BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}
	/**
	 * Only the three RingtoneManager types used by setRingtone are valid; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	/**
	 * statusText is updated even when the view is not found yet, so the text survives until the
	 * layout is ready or the state is saved.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	/**
	 * Builds an empty playlist carrying the current shuffle and repeat modes, publishes it through
	 * the manager's static current-playlist slot and asks the manager to fill it from the resource
	 * arrays and save it as JSON. The result arrives as PLAYLIST_EXPANDED or an ERROR with
	 * ERROR_EXPANDING status, each of which stops the refresh progress started here.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608919_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio608919/playlist_15";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerName = this.getClass().getName();
		Playlist expandPlaylist = expander.build();
		Audio608919_PlaylistManager.setCurrentPlaylist(expandPlaylist);
		loadIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608919_track_files);
		loadIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608919_track_titles);
		loadIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608919_track_descriptions);
		loadIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608919_track_types);
		loadIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio608919_playlist.json");
		loadIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		startRefreshAction();
	}
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ITEM_TAG_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices with telephony, matching the check
			// setRingtone makes again.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(MENU_ITEM_TAG_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_ITEM_TAG_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_ITEM_TAG_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_ITEM_TAG_SHARE, position, 0, R.string.audio_context_menu_share);
			if (item != null)
				addPlaybackAndCacheItems(menu, position, item);
		}
	}
	/**
	 * Offers the play, pause, stop, restart and download groups that onContextItemSelected would
	 * act on for this row.
	 */
	private void addPlaybackAndCacheItems(ContextMenu menu, int position, AudioItem item) {
		// Play is offered for every row. current is true only when the service holds this playlist
		// and the row is its current index, which also means audioService is non-null before the
		// next lines dereference it.
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
		// Pause needs the row to be playing; stop needs it to be in any state other than stopped.
		if (current && audioService.isPlaying())
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		if (current && !audioService.isStopped())
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		// With no cache entry, CacheItem.empty() supplies default fields so the checks below need
		// no null test.
		CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri)
				? audioCacheService.getItem(item.uri) : CacheItem.empty();
		// Restart appears for the current row or for any row the cache service has an entry for.
		if (current || audioCacheService != null && audioCacheService.hasItem(item.uri))
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		// Download actions appear only for downloadable, non-live items: delete when cached,
		// cancel while queued or downloading with the cache service bound, otherwise both
		// download-and-play and download.
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			if (cacheItem.cached)
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			else if (audioCacheService != null && (cacheItem.state == CacheItem.CacheState.QUEUED
					|| cacheItem.state == CacheItem.CacheState.DOWNLOADING))
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist in, then
	 * restores the saved scroll position. A track from the launching intent, or track 0 on a
	 * pending refresh, starts only if the service is stopped or paused on a different playlist, so
	 * playback already running is not interrupted.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608919));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		// With no playlist or no service yet, autoPlayTrack and refreshPending are kept, so
		// onServiceConnected can act on them later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isMine = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: with the service paused on this same playlist the request is dropped,
				// yet autoPlayTrack is still reset to -1 below.
				if (audioService.isStopped() || (audioService.isPaused() && !isMine)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean isMine = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isMine))
					playTrack(0);
			} else
				return;
			refreshPending = false;
		}
	}
	/**
	 * One private preferences file holds the shuffle and repeat choices; the list position uses
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.aldetro.mohamedramadan.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The saved preference wins. Because getSavedRepeatMode supplies OFF for a missing key, the
	 * playlist and service are consulted only when the preferences object itself is null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant; a
	 * missing key yields OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	/**
	 * Same pattern as the repeat mode, with SEQUENTIAL as the value for a missing key.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	/**
	 * Stores the first fully visible row plus the playback state and current track. For example,
	 * when the list is empty or no row fits entirely on screen, NO_POSITION comes back and row 0
	 * is stored.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True when the service holds the same playlist as the activity, whether or not audio is
	 * playing; many controls and the service receiver depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Before API 23 there is no runtime grant for system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE, as
	 * on a Wi-Fi-only device, disables ringtone actions.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Re-finds the seek bar on each call and either binds it to the service's current track or
	 * resets the whole control strip to the no_track state. The seek listener is attached again on
	 * every call.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Duration and position come from the service, and -1 from either shows "0:00".
				// The title is replaced only when the view is not yet found, no status exists or
				// it still says no_track, so an error message set by a broadcast stays visible.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Sync up status and current time with audio service.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					String strCurrentPosition;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						strCurrentPosition = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						strCurrentPosition = "0:00";
					}
					setCurrentTime(strCurrentPosition);
					int totalDuration = audioService.getDuration();
					setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
					// Starts the once-per-second position loop only while playing; progressUpdater
					// reposts itself while the service keeps playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater or broadcasts
						// report fromUser false, so they never feed back into the service.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Publishes the playlist through the manager's static slot, then asks the manager to write it
	 * to the JSON file that loadPlaylist reads; the PLAYLIST_SAVED reply is not acted on.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.action.SAVE", null, this, Audio608919_PlaylistManager.class);
		saveIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio608919_playlist.json");
		Audio608919_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Leaves the label visible so a blink stopped mid-cycle does not leave the time hidden;
	 * nothing happens until the label has been found.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	// Keeps the service on the same track when its playlist is replaced by a newer copy.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both call sites pass the playlist field itself, so oldPlaylist.equals(playlist) tests
		// whether the service already holds this exact list, in which case its index is left
		// alone.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.validate();
				if (!oldPlaylist.equals(playlist)) {
					// A service playing a different playlist keeps it: the method returns before
					// setPlaylist.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					// Keeps the old index only if it still points at the item the service is
					// playing. Otherwise the playing item is searched in the new list, first as an
					// item and then by URI; for example, a track at row 3 that moved to row 5 sets
					// the new list's index to 5.
					int playingIndex = oldPlaylist.getCurrentIndex();
					if (playingIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						// Get index of whatever the song that's playing.
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null) {
							playingIndex = newPlaylist.indexOf(playingTrack);
							// See if there is a matching file name.
							if (playingIndex == -1)
								playingIndex = newPlaylist.indexOfUri(playingTrack.uri);
						} else
							playingIndex = -1;
					}
					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(playingIndex))
						newPlaylist.setCurrentIndex(playingIndex);
				}
				// The new list takes over the service's playback state so the rows show the same
				// state after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Reposts itself every 1000 ms while the service is playing, so a pause or stop ends the loop
	 * after one more tick; onStop nulls seekBar, which also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio608919_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case Audio_CODE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1 )
						requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent mediaIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					mediaIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					mediaIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
					startService(mediaIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent mediaIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(mediaIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent mediaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(mediaIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent mediaIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(mediaIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent mediaIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(mediaIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case MENU_ITEM_TAG_SET_RINGTONE:
					if (ringtoneEnabled) {
						// The sound actions first need permission to write system settings and
						// then storage permission; each step stores the row and resumes through
						// its own callback.
						if (canWriteSettings()) {
							requestSoundPermission(MENU_ITEM_TAG_SET_RINGTONE, trackIndex);
						} else
							requestWriteSettings(MENU_ITEM_TAG_SET_RINGTONE, trackIndex);
					}
					processed = true;
					break;
				case MENU_ITEM_TAG_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(MENU_ITEM_TAG_SET_NOTIFICATION, trackIndex);
						} else
							requestWriteSettings(MENU_ITEM_TAG_SET_NOTIFICATION, trackIndex);
					}
					processed = true;
					break;
				case MENU_ITEM_TAG_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(MENU_ITEM_TAG_SET_ALARM, trackIndex);
						} else
							requestWriteSettings(MENU_ITEM_TAG_SET_ALARM, trackIndex);
					}
					processed = true;
					break;
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// fetch from pendingItem.
				case MENU_ITEM_TAG_TRACK_INFO:
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							pendingItem = item1;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					processed = true;
					break;
				case MENU_ITEM_TAG_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						String sendText = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								sendText = describeItem(audioItem);
								// An empty description falls back to the app name in the same
								// listening_to format.
								if (sendText.length() == 0)
									sendText = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sendText);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					processed = true;
					break;
				// Download-and-play: a PLAY intent for this row and playlist, carrying a pending
				// intent that reloads the playlist JSON, is wrapped in a PendingIntent and given
				// to the cache service to fire after the download. Without a bound cache service,
				// the same request goes out as a start intent.
				case 11:
					// Download into the cache, then play through the Audio Service.
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							// Fresh request codes keep these PendingIntents distinct, since the
							// system matches them without comparing extras and would otherwise
							// hand back an earlier one with its old track index.
							int requestCode = RequestCodes.next();
							String filename = item1.title;
							Intent playIntent = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio608919_PlaylistManager.getPrefix());
							if (filename != null && !filename.isEmpty())
								playIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", filename);
							Intent playlistLoadIntent = Audio608919_PlaylistManager.createLoadIntent(this, "Audio608919_playlist.json");
							playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(item1.uri, false, true, autoplayIntent);
								} else {
									Intent cacheIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item1.uri);
									cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					processed = true;
					break;
				case 12:
					// Download into the cache only.
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							// A bound cache service is called directly; otherwise a start intent
							// with AUTOPLAY false asks for the same download.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item1.uri);
								cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else
								audioCacheService.downloadSimple(item1.uri);
						}
					}
					processed = true;
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the tap is consumed
					// with no effect.
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null)
							audioCacheService.cancelDownload(item1.uri);
					}
					processed = true;
					break;
				// Group 15 is handled exactly like 14.
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					processed = true;
					break;
				case 16:
					// Pause the track if it is the one playing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					processed = true;
					break;
				case 17:
					// Stop the track if it is the one playing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					processed = true;
					break;
				case 18:
					// For the row the service is on, playback jumps to 0 and the cache entry's
					// size is set to 0; for other rows only the size is reset, and only with a
					// bound cache service. Rows are redrawn when anything changed.
					if (audioService != null && playlist != null) {
						boolean updateNeeded = false;
						boolean isMine = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isMine) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							updateNeeded = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							updateNeeded = true;
						}
						if (updateNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					processed = true;
					break;
				// Asks the cache service to delete the row's URI, directly when bound or through a
				// DELETE start intent otherwise.
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							if (audioCacheService != null)
								audioCacheService.delete(item1.uri);
							else {
								Intent cacheIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item1.uri);
								startService(cacheIntent);
							}
						}
					}
					processed = true;
					break;
				default:
					break;
			}
		}
		// Unknown groups and items without a row id fall through to the base class.
		return processed || super.onContextItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio608919_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up only once per instance.
		if (appNameResId == -1)
			appNameResId = AccentColors.getAppNameResId(this);
		boolean trackInfoPending;
		// trackInfoPending becomes true if the info dialog was showing or a fetch was unfinished
		// when the state was saved; it changes the accepted age of the saved playlist below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem lets onPrepareDialog start the fetch again when the progress
			// dialog is prepared.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// Restores the refresh menu state so onCreateOptionsMenu can show progress for an
			// expansion still running.
			refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoPending = false;
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; refreshPlaylistAdapter or onServiceConnected consumes
			// it once.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		refreshPending = false;
		// While the manager is already loading, no new request is sent; the running one will
		// broadcast its result.
		if (!Audio608919_PlaylistManager.isLoading(this)) {
			// An expandable playlist is loaded asynchronously and the refresh item is kept.
			// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed when track info is
			// involved.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio608919_track_types, R.array.Audio608919_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load from disk, accepting a day-old copy unless track info is being shown.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A plain playlist is built synchronously from the four resource arrays with the
				// current modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio608919/playlist_15";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio608919_track_files,
						R.array.Audio608919_track_titles, R.array.Audio608919_track_descriptions,
						R.array.Audio608919_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getEffectiveShuffleMode();
				tracks.repeatMode = getEffectiveRepeatMode();
				tracks.ownerName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On recreation these flags came from the saved state; only a fresh start recomputes
			// them.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio608919_track_types, R.array.Audio608919_track_files);
			if (Audio608919_PlaylistManager.isExpanding(this))
				startRefreshAction();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 asks applyThemeColors to derive colours from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a fresh one instead of reusing this.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshRunning)
				startRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean itemProcessed = false;
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				itemProcessed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemProcessed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemProcessed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemProcessed = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// For example, now-playing text "Song" gives the listening_to text for "Song",
				// then a space and the URI when the item's URI is shareable.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					shareText = describeItem(item1);
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				itemProcessed = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemProcessed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemProcessed = true;
				break;
		}
		return itemProcessed || super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View lblView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (lblView != null)
							lblView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoArtist);
							dataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (lblView != null)
							lblView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (dataView != null)
							dataView.setVisibility(View.GONE);
					}
					lblView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (lblView != null)
							lblView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoAlbum);
							dataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (lblView != null)
							lblView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (dataView != null)
							dataView.setVisibility(View.GONE);
					}
					lblView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (lblView != null)
							lblView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoYear);
							dataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (lblView != null)
							lblView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (dataView != null)
							dataView.setVisibility(View.GONE);
					}
					lblView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (lblView != null)
							lblView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoShoutcast);
							dataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (lblView != null)
							lblView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (dataView != null)
							dataView.setVisibility(View.GONE);
					}
					lblView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					dataView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (lblView != null)
							lblView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoDescription);
							dataView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out, restoring trackInfoScrollY saved before recreation.
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (lblView != null)
							lblView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (dataView != null)
							dataView.setVisibility(View.GONE);
					}
				}
				break;
			// Starts the fetch that fits the item: a stream lookup for live streams, an asset task
			// on a file descriptor for bundled files, and a remote task for other URIs. With no
			// pending item, a failure runnable is posted instead.
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String streamUrl = item.uri;
						// A URL equal to lastBadHtml skips the lookup and shows the dialog with
						// empty metadata.
						if (hasNewHtml(streamUrl)) {
							StreamInfoTask task = new StreamInfoTask(new Audio608919TrackLoadListener(this, item));
							trackInfoTask = task;
							String params[] = { streamUrl };
							task.execute(params);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						TrackInfoCallback notify = new Audio608919TrackInfoReceiver(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(notify);
							trackInfoTask = task;
							try {
								String assetString = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String assetFilename;
								// Asset paths are relative to the playlist folder: folder "music"
								// and uri "a.mp3" open "music/a.mp3", while a null or empty folder
								// opens "a.mp3".
								if (folder == null || "".equals(folder))
									assetFilename = assetString;
								else
									assetFilename = folder + "/" + assetString;
								AssetFileDescriptor params[] = { getAssets().openFd(assetFilename) };
								task.execute(params);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public void run() {
											Audio608919.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
											String hrefString = "file://" + item.uri;
											AlertDialog.Builder builder = new AlertDialog.Builder(Audio608919.this);
											builder.setMessage(getString(R.string.audio_file_not_found, hrefString)).setPositiveButton(android.R.string.yes, null).create().show();
										}
									});
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(notify);
							trackInfoTask = task;
							String params[] = { item.uri };
							task.execute(params);
						}
					}
				} else {
					if (handler != null)
						handler.post(new Audio608919TrackInfoFailureRunnable(this));
				}
				break;
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_ITEM_TAG_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_ITEM_TAG_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ITEM_TAG_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio608919_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startService = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
			bindService(startService, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// The null checks keep repeated onStart calls from registering a receiver twice; onStop
		// clears the fields.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio608919.AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio608919.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio608919.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updatePlaybackUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio608919_PlaylistManager.isBusy(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Keyed on the request flag rather than cacheBound, so a bind that never connected is
		// released too.
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAction();
	}
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(accentColor);
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Background pass over the playlist that brings cache entries in line with files on disk and
	 * with the audio service. For each row with a cache entry it corrects the cached flag,
	 * restarts queued downloads when online and moves stale playing or streaming states to
	 * STOPPED; for the row the service is on it records PLAYING, STREAMING or PAUSED. It returns
	 * whether anything changed, and onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void,AudioItem,Boolean> {
		Audio608919 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean modified = false;
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Connectivity is read once for the whole pass.
				boolean online = NetworkUtils.isConnected();
				if (audioService != null) {
					boolean isMine = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is compared
					// against each row instead of the service's current item.
					AudioItem currentItem =  isMine ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameUri = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								boolean updateNeeded = false;
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Two cases per entry: a cached flag whose file is gone has the
								// flag cleared, and a DOWNLOADED entry without the flag becomes
								// NONE when its file is gone or gets the flag when present. For
								// example, a DOWNLOADED entry whose file "x.mp3" is found on disk
								// ends up flagged as cached.
								if (cacheItem.cached) {
									// Flagged as cached, but the file may be gone.
									File testFile = null;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										testFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									if (testFile == null || !testFile.exists()) {
										// Fix flag, only.
										activity.audioCacheService.setItemFlag(uri, false);
										updateNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded, but the file could have gone away:
									//  if so, set state to NONE, otherwise set the flag.
									File file = null;
									if (activity.audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									if (file == null || !file.exists()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									} else
										activity.audioCacheService.setItemFlag(uri, true);
									updateNeeded = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED item is started again only while a network connection is
								// up, and only if it is cacheable and not a live stream.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadSimple(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Only the track the service is playing may stay in a playing state.
									if (!isMine || !sameUri) {
										// Any other row left in a playing state, or every such row
										// when the service plays another playlist, is set to
										// STOPPED.
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										updateNeeded = true;
									}
								}
								modified |= updateNeeded;
							}
							// Runs for the service's current row even without a cache entry; the
							// continue skips the paused check once a playing state has been
							// recorded.
							if (isMine && sameUri) {
								// Mirror the service's state on the current track.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										// Streaming.
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										// Playing from file.
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
									continue;
								}
								if (audioService.isPaused()) {
									// Paused.
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Playlist-only sync...
					int trackCount = currentPlaylist.size();
					// Without a service only the disk checks run; playback states are left as they
					// are.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								boolean updateNeeded = false;
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// Flagged as cached, but the file may be gone.
									File testFile = null;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										testFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									if (testFile == null || !testFile.exists()) {
										// Fix flag, only.
										activity.audioCacheService.setItemFlag(uri, false);
										updateNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded, but the file could have gone away:
									//  if so, set state to NONE, otherwise set the flag.
									File file = null;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									if (file == null || !file.exists()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									} else
										activity.audioCacheService.setItemFlag(uri, true);
									updateNeeded = true;
								}
								modified |= updateNeeded;
							}
						}
					}
				}
			}
			return modified;
		}
		@Override
		protected void onPostExecute(Boolean updatesMade) {
			if (!isCancelled()) {
				if (updatesMade && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * Handles audio service broadcasts only while the service holds this activity's playlist; each
	 * state change also redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Handles notification broadcasts from the Audio Service.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts unless our playlist is the one playing.
				return;
			}
			if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
				// Update playback state, position, buttons, etc
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE"));
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				// Stopped resets the seek bar and time and blanks the title unless it already
				// reads no_track; Preparing shows the now-playing text with the pause button;
				// Playing resyncs the whole strip; Paused starts the blink.
				switch (playbackState) {
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored until the seek bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track, matching how the
				// Stopped case clears the title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	/**
	 * Swaps in playlists produced by the manager. Loaded and expanded copies both keep the
	 * effective shuffle and repeat modes, pass through syncServicePlaylist and refresh the adapter
	 * and indicators; only a loaded copy is saved again and resyncs the control strip. A failed
	 * load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isMine is taken before the swap, against the old playlist: true when the service
				// has no playlist or holds the same one, and false with no service, so the service
				// gets the new copy only if it already had ours.
				boolean isMine = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode lastRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = getEffectiveShuffleMode();
				// Switch current playlist to one just from the manager.
				Playlist tmpPlaylist = Audio608919_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// Writes the loaded copy back to the JSON file.
					savePlaylist();
					if (isMine) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						if (blinker != null)
							blinker.start();
				}
			} else if ("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isMine = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode lastRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = getEffectiveShuffleMode();
				// Switch current playlist to one just from the manager.
				Playlist tmpPlaylist = Audio608919_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					if (isMine) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Ends the refresh progress whether or not a playlist came back.
				stopRefreshAction();
			} else if ("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.aldetro.mohamedramadan.Audio608919.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING ends the
					// refresh progress, and other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.aldetro.mohamedramadan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
