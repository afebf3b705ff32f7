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

public class Audio554446 extends AndromoActivity 
	implements 
		View.OnClickListener, 
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Context menu group ids. onContextItemSelected switches on the group id to pick the action,
	 * while every item id added in onCreateContextMenu is the row position the action applies to.
	 */
	private static final int MENU_ITEM_CACHE = 11;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_ONLY = 12;
	private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;
	
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_AS_IS = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_RESET_POSITION = 18;

	private static final int MENU_ITEM_MAKE_RINGTONE = 1;
	private static final int MENU_ITEM_MAKE_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_MAKE_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	
	/**
	 * Request codes for the storage permission prompt, kept in pendingPermissionRequest while the
	 * prompt is open; onRequestPermissionsResult maps each back to a RingtoneManager sound type.
	 * WRITE_SETTINGS_REQUEST instead tags the system settings screen opened with
	 * startActivityForResult.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Dialog ids for showDialog. The progress dialog starts the info lookup in onPrepareDialog,
	 * and showTrackInfo later removes it and shows the info dialog filled from the trackInfo
	 * fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
	
	private static boolean flag = true;
	
	private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
	
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no-track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	
	/**
	 * One Toast reused by showToast, so each new shuffle or repeat message replaces the text of
	 * the toast already on screen.
	 */
	private Toast toast = null;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 until onCreate sets the app name's string resource.
	 */
	int appNameResId = -1;
	
	/**
	 * The request code and row waiting on a permission answer, or -1 when none. Both are stored
	 * before any dialog or system prompt opens because the answer arrives later in a callback, and
	 * every outcome path resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private int toolbarColor;
	/**
	 * Both are replaced by applyThemeColors: primaryColor tints the active controls and an enabled
	 * shuffle or repeat indicator, accentColor tints indicators that are off.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Gates for the row menu entries; they start true and are checked both when the menu is built
	 * and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuAsAction = true;
	
	/**
	 * The list shown by this screen. onServiceConnected may swap it for the service's own object
	 * when both describe the same playlist, after which the activity and the service share one
	 * instance.
	 */
	private Playlist playlist;
	
	/**
	 * True when the list comes from the playlist manager and a saved file; it decides whether
	 * onStop saves, onRestart reloads, and whether the refresh action is offered.
	 */
	private boolean playlistExpandable;
	
	private boolean configurationChanging;
	
	private AudioService audioService;
	/**
	 * serviceBindRequested stays true from bindService until onStop unbinds, so onStart never
	 * binds twice and onStop only unbinds a binding it made; serviceBound only tracks whether the
	 * connection callback has arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Set false in onCreate; whichever of onServiceConnected or refreshList first sees both a
	 * playlist and a service clears it.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Flipped by titleBlinker on each tick to alternate the current time text between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;
	
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Created with the activity, on the thread that constructs it, and used to post track info
	 * results so the dialog work runs there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * startProgressPending remembers a request to show refresh progress made before the options
	 * menu existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether the menu
	 * keeps its refresh item at all.
	 */
	private boolean startProgressPending;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Uri compared by differsFromLastBadHtml; a live stream whose uri equals it gets empty
	 * metadata instead of a new lookup.
	 */
	volatile String lastBadHtml;
	
	/**
	 * State of the track info dialog, written to the saved instance state and read back in
	 * onCreate so an open dialog or a pending lookup survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	private View trackInfoView;
	
	/**
	 * The info lookup in progress; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The binder carries a reference to the service instance; the null checks that follow
			// allow it to yield no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Controls are drawn before the playlist sync below, from whatever list the activity
			// held when the service connected.
			updateControls();
			
			// A paused track of this list starts the time text blink here, because a Paused
			// broadcast sent before the connection was never seen.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			
			if ((Audio554446.this.playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// service doesn't have a playlist yet; initialize
					// with the current playlist
					
					audioService.setPlaylist(Audio554446.this.playlist);
					// A list handed to the service is always followed by startIndex 0 and
					// auto-play off, here and wherever else this activity calls setPlaylist.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (Audio554446.this.playlist.isSamePlaylist(servicePlaylist)) {
					// same list: switch to the service's playlist object
					Audio554446.this.playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					// The adapter is pointed at the shared object so rows show the service's
					// current index and playback state.
					PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A track requested by the launching intent wins over a pending auto-play. Both are
				// consumed here so refreshList doesn't start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					
					autoPlayPending = false;
				}
			}

			// Indicators read the saved modes first and fall back to the list or service, which
			// only now may be present.
			updateModeIndicators();
			// The cache sync needs both connections; whichever of the two callbacks arrives second
			// is the one that actually starts it.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			// Only the flag is cleared; serviceBindRequested stays set, so onStart will not bind
			// again and onStop still unbinds.
			serviceBound = false;
		}
	};
	
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioCacheInterface cacheObserver;
	private CacheSyncTask cacheSyncTask;
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			
			audioCacheService.save("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio554446_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			cacheServiceBound = false;
			// Clearing cacheServiceBound lets the sync check and the menu checks see that no cache
			// service is connected.
			cacheObserver = null;
		}
	};

	/**
	 * Checks the rows' cache states once both services are bound.
	 */
	private void startCacheSync() {
		if (serviceBound && cacheServiceBound && (cacheSyncTask == null)) {
			// cacheSyncTask is cleared only in onStop, so a finished task still blocks a second
			// sync until the next start.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Blinks the current time text while the track is paused; each tick shows or hides it, and
	 * stopTitleBlink leaves it visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio554446.this.currentTimeText != null) {
				Audio554446.this.currentTimeText.setVisibility(Audio554446.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio554446.this.blinkVisible = !Audio554446.this.blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position once a second while it plays. The next run is posted on the seek
	 * bar only while isPlaying holds, so the loop ends by itself after a pause or stop; a position
	 * of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio554446.this.audioService != null) {
				if (Audio554446.this.seekBar != null) {
					int position = Audio554446.this.audioService.getPosition();
					if (position != -1) {
						Audio554446.this.seekBar.setProgress(position);
						Audio554446.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio554446.this.seekBar.setProgress(position);
						Audio554446.this.setCurrentTimeText("0:00");
					}
					if (Audio554446.this.audioService.isPlaying()) {
						Audio554446.this.seekBar.postDelayed(Audio554446.this.progressUpdater, 1000);						
					}
				}
			}
		}
	};
	
	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";  
	}

	/**
	 * Builds the share text for one track: the title plus a parenthesised list of album, artist
	 * and year, plus the uri when the item has a shareable one. With no title the uri alone is
	 * used; a null item yields the format string with an empty title.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String title = "";
		
		if (item != null) {
			title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				
				// Present parts are joined with ", " in the order album, artist, year; title
				// "Song", album "A", no artist and year "1999" give "Song (A, 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					
					if (haveAlbum) {
						title += album;
						
						if (haveArtist) {
							title += ", " + artist;
							if (haveYear) {
								title += ", " + year;
							}
						} else {
							if (haveYear) {
								title += ", " + year;
							}
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				// An item without a title gets no parenthesis and no appended uri; its uri, when
				// non-empty, becomes the whole title.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					title = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Second step of setting a sound, after write settings are allowed. When storage permission is
	 * already held it starts SetRingtoneService at once; otherwise the pending pair is kept for
	 * the rationale dialog or for onRequestPermissionsResult, which finishes the job.
	 */
	private void requestStoragePermissionForSound(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, OK asks the system with the stored code, while Cancel, another
			// button or backing out drops the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio554446.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			
			return;
		}
		
		// A code other than the three sound requests starts nothing, but the pending pair is still
		// cleared.
		int soundType = 0;
		
		switch(requestCode) {
		case SET_RINGTONE_PERMISSION_REQUEST:
			soundType = RingtoneManager.TYPE_RINGTONE;
			startSetRingtoneService(trackIndex, soundType);
			break;
		case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
			soundType = RingtoneManager.TYPE_NOTIFICATION;
			startSetRingtoneService(trackIndex, soundType);
			break;
		case SET_ALARM_SOUND_PERMISSION_REQUEST:
			soundType = RingtoneManager.TYPE_ALARM;
			startSetRingtoneService(trackIndex, soundType);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the manager service to load the list from its JSON file; the manager answers with a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
	 * the list from resources.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.action.LOAD", null, Audio554446.this, Audio554446_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554446_playlist.json");
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Turns a finished info lookup into the info dialog. The task and item are cleared first so
	 * onSaveInstanceState no longer records a pending lookup; the dialog work is posted to the
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio554446.this.removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					
					String shoutcastInfo = "";
					
					// Null or empty metadata shows only the title. Otherwise the stream title is
					// added under a blank line, and five lines follow: online status (any nonzero
					// status is online), current and unique listeners, peak, maximum and bitrate.
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						String lineSep = System.getProperty("line.separator");
						
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						String status = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						
						shoutcastInfo = status + lineSep + listeners + lineSep + peak + lineSep + max + lineSep + bitrate;
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					
					trackInfoShoutcast = shoutcastInfo;
					
					// Artist, album and year are always blanked here, so this dialog shows only
					// the title, the stream lines and the description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top; onPrepareDialog applies this offset after
					// layout.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE only changes the tint to primaryColor and keeps the drawable already set; every
	 * other mode sets the shuffle drawable and tints it with accentColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch(shuffleMode) {
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on both the activity list and the service list, which may be different
	 * objects, and shuffles each when turning shuffle on. The service list is reshuffled only when
	 * hasSameOrder reports a different order from the activity list. The mode is saved under
	 * PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
	
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the getShuffleMode calls that follow read the
				// new value.
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS are tinted with primaryColor, OFF and anything else with
	 * accentColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch(repeatMode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				// This second setColorFilter replaces the one just set, so the icon ends tinted
				// with primaryColor.
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode while the activity list field is set
	 * directly; the mode is saved under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; backing out
	 * or touching outside calls cancelHandler instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}
	
	/**
	 * Exactly one of play and pause is shown: pause only when the service is playing and the list
	 * it plays is this one, play in every other case.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean playing = (isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null uri other than lastBadHtml; when lastBadHtml is null every non-null
	 * uri differs.
	 */
	private boolean differsFromLastBadHtml(final String uri) {
		return ((uri != null) && !uri.equals(lastBadHtml));
	}
	
	/**
	 * First step of setting a sound when the app may not yet change system settings. OK opens the
	 * system screen for this package, and the result comes back to onActivityResult under
	 * WRITE_SETTINGS_REQUEST, which continues with the stored pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
					
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the given playlist to the service, carrying over the service's current track and playback state.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				// Before the list is handed over, its current index is matched to the track the
				// service is on.
				Playlist.validate();
				
				// When the service already holds this activity's list object, only the playback
				// state is copied. A different list that is not the same playlist is left with the
				// service, and the method returns without handing anything over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The service list's index is kept when its item is the service's current
					// track; otherwise the new list is searched by item and then by uri. For
					// example, with index -1 and the current track found at 4, the new list is set
					// to 4; when it is not found, the index stays as it was.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The playback state is copied even when the lists are the same object.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// Reached also when the service held no list, in which case the new list is handed
			// over unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored; the applyShuffleMode and applyRepeatMode calls from the
	 * options menu pass null and so show nothing.
	 */
	private void showToast(final String status) {
		if ((status != null) && (status.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(status);
				toast.show();
			}
		}
	}
	
	/**
	 * A color of -1 means take the icon color of the toolbar theme; any other value is used
	 * directly as primaryColor. accentColor starts as primaryColor and becomes the inactive icon
	 * color of the toolbar theme when one resolves, then both tint the control views.
	 */
	private void applyThemeColors(final int primaryThemeColor) {
		int toolbarThemeId = 0;
		
		if (primaryThemeColor == -1) {
			toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context theme = ThemeUtils.createThemedContext(this, toolbarThemeId);
				primaryColor = ThemeUtils.getIconColor(theme);
			}
		} else {
			primaryColor = primaryThemeColor;
		}

		accentColor = primaryColor;
		
		toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context theme = ThemeUtils.createThemedContext(this, toolbarThemeId);
			accentColor = ThemeUtils.getInactiveIconColor(theme, primaryColor);
		}
		
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		final TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(primaryColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryColor);
		}
}
	
	/**
	 * Checks, in order, mounted storage, a playlist, a valid row with an item, a source that is
	 * not a live stream, and telephony for ringtones; each failure shows a long toast. All callers
	 * pass one of the three RingtoneManager types, the only ones getSoundTypeName accepts.
	 */
	private void startSetRingtoneService(final int trackIndex, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
				.show();				
			return;
		}
		
		if (playlist != null) {
			AudioItem item;
			
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			} else {
				item = null;
			}
			
			if (item != null) {
				final UrlSourceType sourceType = item.type; 
				
				if (sourceType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
						.show();				
				} else {
					if ((this.hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
						// no telephony on this device: a ringtone can't be set
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
				
				return;
			}
			
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
				.show();				
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();				
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Sets the current index on the activity list first, then reads the row from the adapter.
	 * Without an adapter, an item or a connected service nothing more happens and the index change
	 * remains; otherwise the list goes to the service and a PLAY intent with the row index starts
	 * it.
	 */
	private void playTrack(final int currentTrackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentTrackIndex);
		}
		
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter.getItem(currentTrackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", currentTrackIndex);
				startService(intent);
				
				// Clearing titleText makes the next updateControls take the title from the
				// service's now-playing text.
				titleText = null;
				
				// Without a binding the same intent is bound, and the connection callback draws
				// the controls; otherwise they are drawn now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Name used in the failure toasts; any type other than ringtone, notification or alarm throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		String name;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return name;
	}
	
	private void setTitleText(final String text) {
		statusText = text;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Builds a playlist from the current shuffle and repeat modes and sets it as the manager's
	 * current list, then asks the manager to fill it from the four resource arrays and save it to
	 * the JSON file. The PLAYLIST_EXPANDED broadcast installs the result and hides the refresh
	 * progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554446_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio554446/playlist_7";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		
		Audio554446_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554446_track_files);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554446_track_titles);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554446_track_descriptions);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554446_track_types);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554446_playlist.json");
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshAction();
	}
	
	/**
	 * Creates or updates the adapter, restores the saved scroll position, then consumes a pending
	 * auto-play. Playback starts only when the service reports it is active, or is
	 * paused on a different list, so a paused track of this list isn't restarted.
	 */
	private void refreshList() {
		// Called before onCreate sets recyclerView only if the layout lacks one; then nothing is
		// drawn.
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554446));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		
		// Scroll position comes from this activity's own preferences, written by saveListPosition.
		restoreListPosition();
		
		if ((playlist != null) && (audioService != null)) {
			// autoPlayTrack is consumed even when playback is not started because this list is
			// already paused in the service, so a later refresh does not retry it.
			if (autoPlayTrack >= 0) {
				boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending auto-play there is nothing more to do.
				if (!autoPlayPending) {
					return;
				}
				
				boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying)) {
					playTrack(0);
				}
			}

			// Both paths clear the pending auto-play once a playlist and a service exist; without
			// either, the pending values are left for onServiceConnected.
			autoPlayPending = false;
		}
	}

	/**
	 * A fixed preference file name rather than this activity's own, so the saved shuffle and
	 * repeat modes are shared by every screen that opens the same name.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.aldetro.mohamedramadan.AudioActivity", 0);
	}
	
	/**
	 * loadSavedRepeatMode defaults to OFF when nothing is saved, so the list and service fallbacks
	 * are reached only when getAudioPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Enum valueOf throws IllegalArgumentException when the saved string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		final SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode repeatMode =
			(preferences != null) ? 
				Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
				)
				:
				null
			;
			
		return repeatMode;
	}
	
	/**
	 * Same pattern as loadSavedRepeatMode, with SEQUENTIAL as the default when nothing is saved.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		final SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode =
			(preferences != null) ? 
				Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
				) 
				: 
				null
			;
			
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the saved first visible row, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);
		
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * list's playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					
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
	 * True only when the service exists and holds the same playlist as this screen; receivers,
	 * controls and menus use it to ignore playback of other lists.
	 */
	private boolean isPlayingCurrentPlaylist() { 
		return (audioService != null) && 
				(playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist())); 
	}

	/**
	 * Before API 23 there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh item into its progress view, or, before the menu exists, sets
	 * startProgressPending so onCreateOptionsMenu does it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressPending = false;
	}
	
	/**
	 * Row named by the launching intent's AutoPlayTrack extra, or -1; consumed by the first of
	 * onServiceConnected and refreshList that has both a list and a service.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Redraws the player bar. The seek bar is looked up on each call because onStop clears it.
	 * When the service does not play this list, everything is reset to 0:00 and the no-track
	 * title; otherwise the seek range, times, title and buttons come from the service and the
	 * progress loop starts while playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
	
				setTitleText(getString(R.string.no_track));
	
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The service's title replaces the current one only when none is shown yet or
					// the no-track text is shown.
					if ((titleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int length = audioService.getDuration();
					if (length != -1) {
						setTotalTimeText(TimeFormatter.format(length));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Each call installs a new listener in place of the old one. Only user drags seek,
				// and only while the service plays this list, but the time text follows the thumb
				// in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The list travels to the manager through its static current-playlist setter before
	 * startService, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.action.SAVE", null, this, Audio554446_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554446_playlist.json");
		
		Audio554446_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * The blink may stop while the text is hidden, so it is made visible again.
	 */
	private void stopTitleBlink() {
		if ((titleBlinker != null) && (currentTimeText != null)) {
			titleBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554446_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Background pass that fixes each row's cache record and returns whether any record changed;
	 * owner must be set before execute, since doInBackground reads the activity's fields through
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio554446 owner;
		
	    @Override
		protected final Object doInBackground(final Object[] params) {
			boolean wasChanged = false;
			
			final Playlist playlist = owner.playlist;
			if ((playlist != null) && (owner.audioCacheService != null)) {
				// Queued items are downloaded only while a network connection is reported.
				boolean online = NetworkUtils.isConnected();
				final AudioService audioService = owner.audioService;
				
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
					// When the service plays another list, the comparison item is
					// AudioItem.empty(), so itemIsCurrent depends on isSameAs against that item.
					AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					final int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							final String uri = item.uri;
							boolean itemIsCurrent = item.isSameAs(current);
							
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								
								// A file counts as present only when the file name is non-empty
								// and a file exists at the cache path.
								boolean downloadedAndFileExists = 
										(owner.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists());
								
								// A cached flag without a file is cleared; an uncached DOWNLOADED
								// record is flagged when its file exists, or reset to NONE when it
								// does not. Each fix counts as a change.
								if (cacheItem.cached) {
									if (!downloadedAndFileExists) {
										owner.audioCacheService.setItemFlag(uri, false);
										wasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadedAndFileExists) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									
									wasChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								
								// A queued, downloadable, non-live item starts its download; a
								// record still marked PLAYING or STREAMING that is not the
								// service's current track becomes STOPPED.
								if (online && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadSimple(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// make sure to remove playing state if no longer playing the same item
									if (!isCurrentPlaylist || !itemIsCurrent) {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										wasChanged = true;
									}
								}
							}
		
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, unchanged when stopped. Playing
							// and paused always count as a change, so the rows redraw after each
							// such sync.
							if (isCurrentPlaylist && itemIsCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									wasChanged = true;
								} else if (audioService.isPaused()) {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									wasChanged = true;
								}
							}
						}
	    			}
				} else {
					// without a service, only the download state of each item is checked
					
					final int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							final String uri = item.uri;
							
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								
								boolean downloadedAndFileExists = 
										(owner.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists());
								
								if (cacheItem.cached) {
									if (!downloadedAndFileExists) {
										owner.audioCacheService.setItemFlag(uri, false);
										wasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadedAndFileExists) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									
									wasChanged = true;
								}
							}
	    				}
					}
				}
			}
			
			return wasChanged;
		}
		
		@Override
		protected final void onCancelled() {
		}
	    
		@Override
		protected final void onPostExecute(final Object result) {
			// The background result is always a Boolean, so the cast holds.
			boolean wasChanged = (Boolean) result;
			
			if (!isCancelled() && wasChanged && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		final String eventName = getAnalyticsEventName();
		final String fromActivity = getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds a row's menu; each entry's item id is the row position. The ringtone entry also needs
	 * telephony, and the playback and download entries appear only when the row has an item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			boolean valid = item != null;
			
			if (valid) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && this.hasTelephony()) {
				menu.add(MENU_ITEM_MAKE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_ITEM_MAKE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_ITEM_MAKE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			if (valid) {
				addPlaybackAndCacheItems(menu, position, item);
			}
		}
	}
	
	/**
	 * Offers the play, pause, stop, restart and download groups that onContextItemSelected would
	 * act on for this row.
	 */
	private void addPlaybackAndCacheItems(ContextMenu menu, int position, AudioItem item) {
		menu.add(MENU_ITEM_PLAY, position, 0, R.string.audio_context_menu_play);
		// True only when the service plays this list and this row is its current index; pause and
		// stop need this.
		boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
		if (current && audioService.isPlaying()) {
			menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
		}
		if (current && !audioService.isStopped()) {
			menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
		}
		// CacheItem.empty() stands in when the cache service has no record, so the flag and state
		// checks need no null test.
		CacheItem cacheItem = (audioCacheService != null) && audioCacheService.hasItem(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
		// Restart is offered for the current track or for any row the cache service has a record
		// for.
		if (current || ((audioCacheService != null) && audioCacheService.hasItem(item.uri))) {
			menu.add(MENU_ITEM_RESET_POSITION, position, 0, R.string.audio_context_menu_restart);
		}
		// Download entries only for downloadable, non-live items: delete when cached, cancel while
		// queued or downloading, otherwise both download choices.
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			if (cacheItem.cached) {
				menu.add(MENU_ITEM_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
			} else if ((audioCacheService != null) && ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))) {
				menu.add(MENU_ITEM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(MENU_ITEM_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_ITEM_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the permission is checked again; with it and a
		// pending pair the storage step runs with the same pair, otherwise the pair is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermissionForSound(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override 
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Routes player bar taps. Play hands the list to the service and starts the current row, or
	 * row 0 without a list. Previous and next go to the service when it plays this list; otherwise
	 * they only move this list's current index and redraw the rows.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
				
				startService(intent);
				
				final String eventName = getAnalyticsEventName();
				final String fromActivity = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) { 
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();				
			}
		} else if (id == R.id.next) { 
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();				
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes based on the saved mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			
			switch(repeatMode) {
			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// Only items without an id go straight to the base class; every row entry carries its row
		// position as the id.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		
		final int groupId = item.getGroupId();
		
		switch(groupId) {
		// Each sound entry goes straight to the storage permission step when settings may be
		// written, and to the settings screen first otherwise.
		case MENU_ITEM_MAKE_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionForSound(SET_RINGTONE_PERMISSION_REQUEST, id);
				} else {
					requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, id);
				}
			}
			break;
		case MENU_ITEM_MAKE_NOTIFICATION_SOUND:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionForSound(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
				} else {
					requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
				}
			}
			break;
		case MENU_ITEM_MAKE_ALARM_SOUND:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionForSound(SET_ALARM_SOUND_PERMISSION_REQUEST, id);
				} else {
					requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, id);
				}
			}
			break;
		case MENU_ITEM_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						String message = buildNowPlayingText(audioItem);
						
						// Falls back to the app name when the built text is empty.
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
						}
	
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();				
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();				
				}
	            
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case MENU_ITEM_TRACK_INFO:
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					// The row is stored before showDialog because onPrepareDialog reads it to
					// choose which lookup to start.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
				}
			}
			break;
		case MENU_ITEM_CACHE:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Download and play: builds a PLAY intent for this row and list, wraps it in a
					// PendingIntent and hands it to the cache service as the auto-play intent.
					// Each PendingIntent gets a fresh request code from RequestCodes.next(), so it
					// does not match and replace an earlier one.
					int pendingRequestCode = RequestCodes.next();
					
					Playlist playlist = this.playlist;
					final String title = audioItem.title;
					// The explicit action and AudioService class let this intent be built while
					// audioService is null.
					final Intent playIntent = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, this, AudioService.class); 
					playIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio554446_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", title);
					}
					
					// pending intent that loads the playlist, in case the audio cache service isn't running
					final Intent loadIntent = Audio554446_PlaylistManager.createLoadIntent(this, "Audio554446_playlist.json");
					playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT", 
						PendingIntent.getService(Audio554446.this, RequestCodes.next(), loadIntent, 0)
					);
					
					PendingIntent pendingIntent = PendingIntent.getService(Audio554446.this, pendingRequestCode, playIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the uri and the auto-play intent starts it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							// start the cache service directly when it isn't bound
							final Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class); 
							serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}
						
						final String eventName = getAnalyticsEventName();
						final String fromActivity = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();				
					}
				}
			}
			break;
		case MENU_ITEM_DOWNLOAD_ONLY:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadSimple(audioItem.uri);
					} else {
						// start the cache service directly when it isn't bound
						final Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class); 
						serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;
		case MENU_ITEM_CANCEL_DOWNLOAD:
			if (this.playlist != null) {
				if (audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
		case MENU_ITEM_PLAY:
		case MENU_ITEM_PLAY_AS_IS:
			playTrack(id);
			
			final String eventName = getAnalyticsEventName();
			final String fromActivity = getActivityTitleForAnalytics();
			break;
		// Pause, stop and reset act only when the service plays this list and the position is its
		// current index.
		case MENU_ITEM_PAUSE:
			if ((this.playlist != null) && (audioService != null)) {
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				boolean otherTrack = !this.playlist.isCurrentIndex(id);
				
				if (samePlaylist && !otherTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_ITEM_STOP:
			if ((this.playlist != null) && (audioService != null)) {
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				boolean otherTrack = !this.playlist.isCurrentIndex(id);

				if (samePlaylist && !otherTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// For the service's current row of this list the track is also rewound to 0; any row with
		// a cache service connected gets its record's size set to 0. Either way the rows redraw.
		case MENU_ITEM_RESET_POSITION:
			if ((this.playlist != null) && (audioService != null)) {
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				boolean otherTrack = !this.playlist.isCurrentIndex(id);
				boolean refreshNeeded = false;
				
				if (samePlaylist && !otherTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(this.playlist.getUri(id), 0);
					}
					refreshNeeded = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(this.playlist.getUri(id), 0);
					refreshNeeded = true;
				}
				
				if (refreshNeeded) {
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_ITEM_DELETE_FROM_CACHE:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.delete(audioItem.uri);
					} else {
						// start the cache service directly when it isn't bound
						final Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class); 
						serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
					}
				}
			}
			break;
		default:
			// Unknown groups go to the base class; every handled group returns true even when its
			// checks stopped it.
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Sets up the screen in order: player bar stub, click listeners, list view, saved dialog and
	 * title state, the auto-play row from the intent, then the playlist, either requested from the
	 * manager or built at once from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio554446_activity_title);

		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the music_controls layout on the inflated root
			// instead of giving it a new one.
			viewStub.setInflatedId(View.NO_ID);
			
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) 
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) 
			pauseButton.setOnClickListener(this);
	
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
	
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AccentColors.getAppNameResId(this);
		}
		
		// true when the track info dialog was showing or being prepared
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Keys read here are the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		autoPlayPending = false;
		
		// While the manager is already loading or expanding, as after recreation mid-load, no new
		// request is made; its broadcast fills the list.
		if (!Audio554446_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, 
				R.array.Audio554446_track_types,
				R.array.Audio554446_track_files
			);
		
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86,400,000 ms, one day, normally, and 0 while the track info
				// dialog is showing or pending.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Without a saved file the list is built synchronously from the four resource
				// arrays; the service is not yet bound here, so a pending auto-play waits for
				// onServiceConnected.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio554446/playlist_7";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this, 
						R.array.Audio554446_track_files,
						R.array.Audio554446_track_titles,
						R.array.Audio554446_track_descriptions,
						R.array.Audio554446_track_types
					);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				playlist = resourceExpander.build();
			
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = 
					Playlist.isExpandable(this, 
						R.array.Audio554446_track_types,
						R.array.Audio554446_track_files
					);
			
				// On a fresh start the refresh item follows expandability; after recreation the
				// saved values stand.
				needRefreshAction = playlistExpandable;
			}
			if (Audio554446_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 takes theme colors until onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	
    
	/**
	 * Each dialog is built once and reused by showDialog until removeDialog; onPrepareDialog fills
	 * it on every show. OK or cancel on the info dialog clears showingTrackInfo so it is not
	 * restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		
		switch(id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		}
		case DIALOG_GET_TRACK_INFO_PROGRESS: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next request builds it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					}
				}
			});
			
			break;
		}
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
		}
		
		return dialog;
	}

	/**
	 * Share becomes an always-visible action when shareMenuAsAction is set and is removed
	 * otherwise. The refresh item is kept only when needRefreshAction holds; its reference is
	 * stored and a pending progress request is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater moi = getMenuInflater();
		moi.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareItem;
		
		if (shareMenuAsAction) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			shareItem = null;
			menu.removeItem(R.id.share);
		}
		
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(moi, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		titleBlinker.stop();
		audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Handles the options menu. Refresh saves the scroll position and re-expands the list. The
	 * shuffle items leave itemResult false, so the base class also sees them; the repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		
		boolean itemResult = false;
		
		switch(itemId) {
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();

			final String eventName = getAnalyticsEventName();
			final String fromActivity = getActivityTitleForAnalytics();
			
			itemResult = true;
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			itemResult = true;
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				itemResult = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemResult = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemResult = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			itemResult = true;
			break;
		// Prefers the service's current title, plus the uri for current items, then the playlist's
		// current track. With neither, the text uses the app name.
		case R.id.share:
		{
			String message = "";
			
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				
				AudioItem current = audioService.getCurrentItem();
				if ((current != null) && current.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += current.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
				
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			
			startActivity(intent);
			itemResult = true;
			break;
		}
		default:
			break;
		}
	
		return itemResult || super.onOptionsItemSelected(item);
	}

    /**
     * Saves the scroll position on each pause, so restoreListPosition finds it after recreation or
     * a playlist reload.
     */
    @Override
    public void onPause() {
		super.onPause();

		saveListPosition();
		configurationChanging = false;
    }

    /**
     * The info dialog fills its title and hides each artist, album, year, stream and description
     * section whose text is empty, with its heading and line. The progress dialog picks a lookup
     * by source: stream info for live streams, asset info for bundled files and remote info
     * otherwise.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case DIALOG_TRACK_INFO: {
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			TextView text = null;
			View textHeader = null;
			View textHorizontalLine = null;
			
			text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				// An empty title shows the track-has-no-title text.
				text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			textHeader = trackInfoView.findViewById(R.id.artist_heading);
			textHorizontalLine = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (textHeader != null) {
					textHeader.setVisibility(View.VISIBLE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (textHeader != null) {
					textHeader.setVisibility(View.GONE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			
			textHeader = trackInfoView.findViewById(R.id.album_heading);
			textHorizontalLine = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (textHeader != null) {
					textHeader.setVisibility(View.VISIBLE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (textHeader != null) {
					textHeader.setVisibility(View.GONE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			
			textHeader = trackInfoView.findViewById(R.id.year_heading);
			textHorizontalLine = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (textHeader != null) {
					textHeader.setVisibility(View.VISIBLE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (textHeader != null) {
					textHeader.setVisibility(View.GONE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			
			textHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			textHorizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (textHeader != null) {
					textHeader.setVisibility(View.VISIBLE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (textHeader != null) {
					textHeader.setVisibility(View.GONE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			
			textHeader = trackInfoView.findViewById(R.id.description_heading);
			textHorizontalLine = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (textHeader != null) {
					textHeader.setVisibility(View.VISIBLE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					
					final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollview != null) {
						// The scroll is posted so it runs after the dialog lays out the
						// description text.
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (textHeader != null) {
					textHeader.setVisibility(View.GONE);
				}
				if (textHorizontalLine != null) {
					textHorizontalLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			
			break;
		}
		case DIALOG_GET_TRACK_INFO_PROGRESS: {
			// Without a row, for example after the lookup was cleared, the unable-to-get-info
			// runnable is posted.
			if (trackInfoItem == null) {
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
				break;
			}
			
			if (trackInfoItem.type.isLiveStream()) {
				// A live stream whose uri equals lastBadHtml gets empty metadata at once instead
				// of a new lookup.
				if (differsFromLastBadHtml(trackInfoItem.uri)) {
					final AudioItem item = trackInfoItem;
					trackInfoItem = item;
					TrackLoadListener callbacks = new TrackLoadListener(this, item);
					StreamInfoTask task = new StreamInfoTask(callbacks);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				} else {
					showTrackInfo(trackInfoItem, TrackMetadata.empty());
				}
			} else {
				final AudioItem item = trackInfoItem;
				trackInfoItem = item;
				TrackInfoDialogCallback callbacks = new TrackInfoDialogCallback(this, item);
				
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callbacks);
					trackInfoTask = task;
					
					try {
						// Asset paths are opened relative to the list's folder; for example,
						// folder "audio" and uri "a.mp3" open "audio/a.mp3".
						String fileName = item.uri;
						
						// Asset paths are relative to the playlist folder. For example, folder
						// "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty folder, or a
						// null playlist, uses the uri alone.
						final String folder = (playlist != null) ? playlist.folder : null;
						if ((folder != null) && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						
						AssetFileDescriptor descriptor = getAssets().openFd(fileName);
						task.execute(new AssetFileDescriptor[] { descriptor });
					} catch (IOException e) {
						e.printStackTrace();
						
						trackInfoTask = null;
						trackInfoItem = null;
						
						if (handler != null) {
							handler.post(new Audio554446TrackInfoFallbackRunnable(this, item));
						}
					}
				} else {
					RemoteInfoTask task = new RemoteInfoTask(callbacks);
					trackInfoTask = task;
					
					task.execute(new String[] { item.uri });
				}
			}
			
			break;
		}
		}
	}
	
	/**
	 * Checks the shuffle and repeat submenu items matching the saved modes; a mode other than
	 * ONE_TRACK or ALL_TRACKS checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				MenuItem subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int subItemId;
				switch(repeatMode) {
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				default:
					subItemId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * A grant starts the sound service with the stored row; a denial or an empty result does
	 * nothing. The pending pair is cleared in every case, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case SET_RINGTONE_PERMISSION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_SOUND_PERMISSION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For expandable lists, an EXPANDED status re-expands from resources, and a SAVED one reloads
	 * the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.refresh();
			
			PlaylistStatus playlistStatus = Audio554446_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}
	
    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    
	@Override
    public void onResume() { 
		super.onResume(); 

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only when the activity is retaining state for a configuration change.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads. The dialog scroll offset is read from the live view only
	 * while the info dialog shows; otherwise no offset is saved and onCreate's default of 0
	 * applies.
	 */
	@Override
    public void onSaveInstanceState(final Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	
    	outState.putString("LastBad7Html", lastBadHtml);

    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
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
    	
    	outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, each at most once per
     * start, and registers the three receivers with LocalBroadcastManager, so only broadcasts sent
     * within this app's process reach them. updateControls then draws the reset state until the
     * connection arrives.
     */
    @Override
	public void onStart() {
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent configIntent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this, AudioService.class);
			configIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
			
			bindService(configIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED");
			filter.addAction("com.aldetro.mohamedramadan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateControls();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio554446_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The sync task is cancelled before the cache service is unbound, and cleared so the next
		// start can run a new one.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
		}
		
		if (cacheServiceBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
		}
		
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Both views are dropped so updateControls and setTitleText look them up again after the
		// next start.
		titleText = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	/**
	 * A text color of -1 leaves the player bar background unchanged; the background color always
	 * reaches applyThemeColors, where -1 means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int textColor, final int backgroundColor) {
		if (textColor != -1) {
			toolbarColor = textColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(backgroundColor);
	}
    
	@Override
	protected void onUserLeaveHint() {
    }
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	private int displayRotation = -1;
	
	/**
	 * Reacts to playback broadcasts, but only while the service plays this screen's list.
	 * STATE_CHANGED updates buttons, blink and time for each state and then redraws the rows;
	 * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				// ignore notifications from the current service if it is not playing the current playlist
				return;
			}
			
			if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");
				
				// Enum valueOf throws when the state extra is missing or not a PlaybackState name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				
				switch(playbackState) {
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// A stopped track blanks the title unless it already shows the no-track text.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				default:
					break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text; while stopped, other text is blanked
				// unless the no-track text is showing.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTitleText(title);
			} else if ("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTitleText(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Installs lists produced by the manager. LOADED and EXPANDED both take the manager's current
	 * list, apply the saved modes, sync it with the service, redraw and refresh the indicators;
	 * LOADED also saves it and redraws the controls, EXPANDED hides the refresh progress.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service takes the new list only if it plays this list or none
				final boolean serving = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();  
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist currentPlaylist = Audio554446_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateModeIndicators();

					savePlaylist();
					
					if (serving) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					
					// A paused track of this list restarts the time blink after the controls are
					// redrawn.
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// the service takes the new list only if it plays this list or none
				final boolean serving = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();  
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist currentPlaylist = Audio554446_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateModeIndicators();
	
					if (serving) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.aldetro.mohamedramadan.Audio554446.PlaylistManager.broadcast.ERROR".equals(action)) {
				String arg = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
				if (arg != null) {
					// Enum valueOf throws when the status string is not a PlaylistStatus name;
					// only ERROR_EXPANDING changes anything, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(arg);
					switch(status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						// ignore errors that we don't handle
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.aldetro.mohamedramadan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
