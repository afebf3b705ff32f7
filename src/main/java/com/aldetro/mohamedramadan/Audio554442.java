/*
 * Drives one playlist screen of an audio player: it lists the tracks in a RecyclerView, binds to a
 * playback service and a cache service, and mirrors their state in the seek bar, time labels,
 * play/pause buttons and row states. The playlist comes either straight from resource arrays or
 * from a separate playlist manager service that loads, expands and saves a JSON file and answers
 * with local broadcasts. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist, cancels the cache sync and undoes those bindings and registrations.
 * Once both services are connected, a background task reconciles each row's cache state with the
 * files on disk and with the track the player is on. The row context menu can also set a track as
 * ringtone, notification or alarm sound, but only after the write-settings and storage permissions
 * are granted.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio554442 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

	private static boolean loggingEnabled = true;
	/**
	 * Static, so every instance of this screen shares one navigation helper; isParentReachable
	 * asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Clicks and broadcasts can arrive before
	 * binding finishes, so nearly every playback path checks this for null.
	 */
	private AudioService audioService = null;
	private AudioCacheService audioCacheService = null;
	/**
	 * cacheBound turns true only in onServiceConnected. cacheBinding is set as soon as bindService
	 * is called, so onStart does not bind twice and onStop still unbinds a connection that is
	 * pending.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Non-null while a sync is queued or running. startCacheSync uses it as a guard so only one
	 * sync runs per binding cycle, and onStop cancels and clears it so the next onStart can run a
	 * fresh one.
	 */
	private CacheSyncTask cacheSyncTask = null;
	
	private View trackInfoView = null;
	/**
	 * Scroll offset and texts of the track info dialog (id 2). They are written to the saved state
	 * and read back in onCreate, so the dialog shows the same content after the activity is
	 * recreated.
	 */
	int trackInfoScrollY = 0;
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up; non-null means
	 * a lookup is pending. It is saved as a parcelable, and restoring it makes onCreate load the
	 * playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem = null;
	TrackInfoTask metadataTask = null;
	/**
	 * isNewHtml skips the stream lookup for a uri equal to this value; volatile makes a write from
	 * another thread visible to the main thread.
	 */
	volatile String lastBadHtml = null;

	/**
	 * True when the playlist is built through the manager service instead of directly from
	 * resources. It decides whether the refresh action exists, whether onRestart reloads and
	 * whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started as soon as the service connects or the adapter is
	 * refreshed; both paths clear it after use.
	 */
	private boolean playFirstOnConnect;
	
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is available. It survives recreation through the
	 * saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheInterface cacheSession;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means the app name resource has not been resolved yet; onCreate resolves it once.
	 */
	private int appNameResId = -1;
	
	/**
	 * Remember which set-as action (1 ringtone, 2 notification, 3 alarm) and which row wait for a
	 * permission result. -1 means nothing is pending, and every permission path resets both fields
	 * to -1 when it ends.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	
	/**
	 * Overwritten from the stored preference in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the visible one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	private int toolbarColor;
	/**
	 * ARGB defaults, replaced by applyThemeColors. The accent colours active controls; the
	 * secondary colour is used for inactive shuffle and repeat indicators.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, is written
	 * to the saved state, and is compared with the no-track string to decide whether the title may
	 * be replaced.
	 */
	private String statusText;
	
	/**
	 * Same pattern as cacheBound and cacheBinding, for the playback service.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries and for the share action; both the menu builder and
     * the selection handler check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

	/**
	 * Alternates on each blink tick to decide whether the current time label is shown or hidden.
	 */
	private boolean blinkState = false;

	/**
	 * Created while the activity is being constructed on the main thread, so the runnables posted
	 * to it run on the main thread and may touch views.
	 */
	private final Handler mainHandler = new Handler();
	
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. The connection
	 * callback or refreshPlaylistAdapter uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service out of the binder's reference, then reconciles playlists. If the
		// service already holds a non-empty playlist that is the same list, the activity adopts
		// the service's instance; if the service holds nothing, it gets ours; a different playlist
		// is left playing untouched.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;
			
			refreshPlaybackUi();
			
			if (audioService != null) {
				// A paused track of this playlist makes the time label blink again after
				// reconnecting, the same as the Paused broadcast does.
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}					
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Service has a playlist - use it if it's the same
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}						
					}
				} else {
					// Service has no playlist or an empty one - set it to ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A track requested by the launch intent wins over playFirstOnConnect, and both
				// are cleared so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrackAt(0);				
					playFirstOnConnect = false;
				}				
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// The sync needs both services, so whichever connection callback runs second starts
			// it.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			// set cache stores
			audioCacheService.save("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio554442_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}		
	};

	/**
	 * Checks the rows' cache states once both services are bound.
	 */
	private void startCacheSync() {
		// The null check on cacheSyncTask keeps a second connect from starting a parallel sync
		// before onStop clears it.
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	
	/**
	 * Each tick of the timer shows or hides the current time label in turn, which makes the
	 * position flash while playback is paused. start is called on Paused and stopBlinking ends it.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}			
		}
		
	});
	
	/**
	 * Receives the playback service's local broadcasts and maps each state change, position,
	 * now-playing text or error onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The service broadcasts for whatever playlist it plays; events are ignored unless
			// that is this screen's playlist, so another screen's playback does not move these
			// controls.
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
				// The extra must hold an exact PlaybackState constant name; valueOf throws on null
				// or on an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE"));
				switch (state) {
				// A new track is loading: show its title and the pause button, stop blinking and
				// reset the position to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// onStop sets seekBar to null, so it is looked up again if a Stopped event
					// arrives before refreshPlaybackUi runs.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					
                    // After a stop the title is cleared, unless it already shows the no-track
                    // placeholder, which stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

					break;
					
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;

				default:
					break;
				}
				
				// Rows show per-track play state, so each state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
				    adapter.notifyDataSetChanged();
				}
			} else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// refreshPlaybackUi takes from getDuration.
					int position = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. While the service is stopped,
				// any other text is blanked so a stale title does not linger, unless the
				// placeholder is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
				}
                setTrackTitle(text);
            } else if ("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action)) {
            	// nothing to update
            } else if ("com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {
                // Errors replace the title only when the broadcast carries a message.
                String text = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
                if (text != null) {
	                setTrackTitle(text);
                }
            }
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
	
	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts and installs the
	 * resulting playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hasService = false;
			String action = intent.getAction();
			// hasService is true only when the service has no playlist or the same one, so a new
			// list never replaces another screen's playlist in the service.
			if ("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				hasService = audioService != null;
				if (hasService) {
					Playlist servicePlaylist = audioService.getPlaylist();
					hasService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				// The modes are read before the playlist is replaced, so the loaded list takes
				// over the user's current shuffle and repeat settings.
				Playlist.RepeatMode repMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist travels through the manager's static shared slot, not
				// through the intent.
				Playlist loadedPlaylist = Audio554442_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once, which also records the carried-over
					// modes.
					savePlaylistToFile();
					if (hasService) {
						audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}					
						}
					}
				}
            } else if ("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved playlist could be loaded, so it is rebuilt by expansion; the result
            	// arrives later as PLAYLIST_EXPANDED.
            	expandPlaylistInService();
            } else if ("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without saving, since the expand request already
				// asks the manager to save afterwards. The spinner is hidden whether or not a
				// playlist was produced.
				hasService = audioService != null;
				if (hasService) {
					Playlist servicePlaylist = audioService.getPlaylist();
					hasService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554442_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (hasService) {
						audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
					}
				}
				
				hideRefreshSpinner();
				
            } else if ("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status is a PlaylistStatus constant name; only a failed expansion needs the
            	// UI changed, by hiding the spinner.
            	String status = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            		switch (playlistStatus) {
            		case ERROR_EXPANDING:
                		hideRefreshSpinner();
            			break;
            		default:
            			break;
            		}
            	}
            }
		}
		
	}
	
	/**
	 * Brings each row's cache entry in line with the disk and the player in the background.
	 * activity must be set before execute. The result tells onPostExecute whether anything
	 * changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio554442 activity;
		
		@Override
    	protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
                // Connectivity is read once per run, so a change during the loop does not affect
                // queued downloads until the next sync.
                boolean online = NetworkUtils.isConnected();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the player is on another playlist, an empty item stands in here. The
					// state updates further down also require isCurrentPlaylist, so no item of
					// this list is marked as playing.
					AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int n = 0; n < count; ++n) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// loop at the next row.
						if (isCancelled()) {
							break;
						}
				    	AudioItem item = currentPlaylist.getItem(n);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						// Compared against the empty item when the player is on another list, so
						// this is false for every row then.
						boolean isPlayingTrack = item.isSameAs(playingItem);
						// A cached flag survives only if its file still
						// exists. A DOWNLOADED item whose file exists is flagged as cached;
						// otherwise it drops back to NONE.
						if (activity.audioCacheService.hasItem(uri)) {
				    		// If the cached file is gone, then clear the flag
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				    		// The file check needs a non-empty file name. For example, an entry
				    		// flagged cached with an empty file name keeps fileMissing true and
				    		// loses its flag.
				    		if (cacheItem.cached) {
				    			boolean fileMissing = true;
				    			if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
				    				String path = activity.audioCacheService.getPath(cacheItem.fileName);
				    				File file = new File(path);
						    		fileMissing = !file.exists();
				    			}
				    			if (fileMissing) {
				    				activity.audioCacheService.setItemFlag(uri, false);
				    				changed = true;
				    			}
				    		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    			// If the downloaded file is gone, then set the state back to NONE
				    			boolean keepFlag = false;
				    			if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
					    			String path = activity.audioCacheService.getPath(cacheItem.fileName);
					    			File file = new File(path);
						    		keepFlag = file.exists();
				    			}
				    			if (keepFlag) {
				    				// Set the flag instead
				    				activity.audioCacheService.setItemFlag(uri, true);
				    			} else {
				    				activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
				    			}
				    			changed = true;
				    		}

				    		CacheItem.CacheState cacheState = cacheItem.state;
				    		// Queued downloads start only when online, and never
				    		// for items that are not cacheable or are live streams.
				    		if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
				    			if (item.isDownloadable() && !item.type.isLiveStream()) {
				    				activity.audioCacheService.downloadSimple(item.uri);
				    			}
				    		} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
		    						&& (!isCurrentPlaylist || !isPlayingTrack)) {
				    			// This was a playing item but it's not playing anymore
				    			activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
				    			changed = true;
				    		}
						}
						// The live state of the current track is written even when it has no cache
						// entry yet: STREAMING while streaming, PLAYING while playing from a file,
						// PAUSED while paused. A stopped player leaves the row as it is.
						if (isCurrentPlaylist && isPlayingTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
					    			activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
					    			changed = true;
								} else {
					    			activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
					    			changed = true;
								}
							} else if (audioService.isPaused()) {
				    			activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
				    			changed = true;
							}
						}
					}					
				} else {
					// Without a playback service only the on-disk checks run; no playing state is
					// set and no queued download is started.
					int count = currentPlaylist.size();
					for (int n = 0; n < count; ++n) {
						if (isCancelled()) {
							break;
						}
				    	AudioItem item = currentPlaylist.getItem(n);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
				    		// If the cached file is gone, then clear the flag
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				    		if (cacheItem.cached) {
				    			boolean fileMissing = true;
				    			if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
				    				String path = activity.audioCacheService.getPath(cacheItem.fileName);
				    				File file = new File(path);
						    		fileMissing = !file.exists();
				    			}
				    			if (fileMissing) {
				    				activity.audioCacheService.setItemFlag(uri, false);
				    				changed = true;
				    			}
				    		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    			// If the downloaded file is gone, then set the state back to NONE
				    			boolean keepFlag = false;
				    			if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
					    			String path = activity.audioCacheService.getPath(cacheItem.fileName);
					    			File file = new File(path);
						    		keepFlag = file.exists();
				    			}
				    			if (keepFlag) {
				    				// Set the flag instead
				    				activity.audioCacheService.setItemFlag(uri, true);
				    			} else {
				    				activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
				    			}
				    			changed = true;
				    		}

						}
					}					
				}
			}
			return changed;
		}
        
        @Override
        protected void onCancelled() {
        }	
        
		@Override
        protected void onPostExecute(Boolean changed) {
			// Nothing is redrawn after cancellation, and recyclerView is checked because the
			// activity may have lost its views.
			if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
        }
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554442_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50:
			// Write settings permission complete
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					requestPermissionAndSetAs(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);				
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
					    adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);				
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
					    adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			
			// The shuffle button toggles between the two modes, and the repeat button cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.ShuffleMode playlistMode = getShuffleMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = getRepeatMode();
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
			default:
				break;
			}
		}
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemId) {
		if (playlist == null || !playlist.isValidIndex(itemId)) return;
		
		AudioItem item = playlist.getItem(itemId);
		
		if (item != null) {
		    menu.setHeaderTitle(item.title);
		    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && isCellAvailable()) {
			menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}
		if (item != null) {
			addPlaybackAndCacheItems(menu, itemId, item);
		}
	}

	/**
	 * Offers the play (14), pause (16), stop (17), restart (18) and download groups (11, 12, 13,
	 * 19) that onContextItemSelected would act on for this row.
	 */
	private void addPlaybackAndCacheItems(ContextMenu menu, int itemId, AudioItem item) {
		menu.add(14, itemId, 0, R.string.audio_context_menu_play);
		// Pause and stop are offered only for the row the service is currently on, and only when
		// this playlist is the one playing.
		boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId);
		if (current && audioService.isPlaying()) {
			menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
		}
		if (current && !audioService.isStopped()) {
			menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
		}
		// An empty entry stands in when the cache service is unbound or has no entry, so the
		// download choices below need no null checks.
		CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
		// Restart applies to the current track or to any track the cache knows about.
		if (current || audioCacheService != null && audioCacheService.hasItem(item.uri)) {
			menu.add(18, itemId, 0, R.string.audio_context_menu_restart);
		}
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			if (cacheItem.cached) {
				menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
			} else if (audioCacheService != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
				menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, itemId, 0, R.string.audio_context_menu_download);
			}
		}
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 6:
			// The progress dialog's onPrepareDialog starts the metadata lookup for
			// pendingTrackItem.
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null) {
					pendingTrackItem = playItem;
					showDialog(3);
				}
			}
			break;
			
		case 1:
			// Each set-as action needs write-settings approval first; once that exists,
			// requestPermissionAndSetAs checks the storage permission next.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestPermissionAndSetAs(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
		
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestPermissionAndSetAs(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
		
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestPermissionAndSetAs(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
		
		case 4:
			if (!shareMenuEnabled) {
				break;
			}
			Intent shareIntent = null;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {		
				AudioItem item2 = playlist.getItem(id);
				if (item2 != null) {
					// buildNowPlayingText always wraps its text in the listening-to string, so the
					// app-name fallback is reached only if that formatted string comes out empty.
					String shareText = buildNowPlayingText(item2);
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
					}
					shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}				
			if (shareIntent != null)
				startActivity(shareIntent);

			break;
		
		case 11:
			// Download and play: the play command for the service is wrapped in a PendingIntent
			// carrying the track index, playlist id and a PendingIntent that reloads the playlist,
			// so the cache service can start playback when the download finishes. Each
			// PendingIntent takes its own request code from RequestCodes.next.
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null) {
					if (playItem.isDownloadable() && !playItem.type.isLiveStream()) { 
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = playItem.title;
						Intent playIntent = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio554442_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", title);
						}
						Intent loadIntent = Audio554442_PlaylistManager.createLoadIntent(this, "Audio554442_playlist.json");
						playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (intent != null) {
							// With a bound cache service the download is queued directly;
							// otherwise the cache service is started with a DOWNLOAD intent that
							// carries the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(playItem.uri, false, true, intent);
							} else {
								Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", playItem.uri);
                                serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", intent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
        case 12:
            // Download only, again through the bound service or a started one. Items that are not
            // downloadable or are live streams are skipped.
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(id);
                if (playItem != null) {
                    if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", playItem.uri);
                            serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadSimple(playItem.uri);
                        }
                    }
                }
            }
            break;
		case 13:
            // Cancelling needs the bound cache service; without it the selection does nothing.
            if (audioCacheService != null && playlist != null) {
                AudioItem cacheItem = playlist.getItem(id);
        		if (cacheItem != null) {
                    audioCacheService.cancelDownload(cacheItem.uri);
        		}
            }
			break;
		case 19:
			// Deleting uses the bound cache service when available and a started DELETE intent
			// otherwise.
			if (playlist != null) {
				AudioItem deleteItem = playlist.getItem(id);
        		if (deleteItem != null) {
        			if (audioCacheService == null) {
        				Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
        				serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", deleteItem.uri);
        				startService(serviceIntent);
        			} else {
        				audioCacheService.delete(deleteItem.uri);
        			}
        		}
			}
			break;

        // Pause and stop act only when the chosen track is the current one of the playlist the
        // service is playing. startIndex and auto-play are reset first.
        case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
        	break;
        case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
        	break;
        case 18:
            // On the current track the service seeks to 0 and the cached size is reset to 0; on
            // any other track only the size is reset. Without a cache service the break skips the
            // list redraw.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                    }
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                } else {
                    break;
                }
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
            }
        	break;
		case 14:
		// Group 15 shares the play path with group 14.
		case 15:
			playTrackAt(id);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio554442_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout, which the
			// button lookups below rely on.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AccentColors.getAppNameResId(this);
		}
		
		boolean hadTrackInfo = false;
		
		// Restores the track info dialog data, status text and refresh flags written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				hadTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
		}
		
		playFirstOnConnect = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, passing a max age of 0 ms if a track info dialog was showing or pending and
        // 86400000 ms (24 hours) otherwise. A plain playlist is built from the resource arrays
        // right here and bound to the adapter.
        if (!Audio554442_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554442_track_types, R.array.Audio554442_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || hadTrackInfo) ? 0 : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio554442/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio554442_track_files, R.array.Audio554442_track_titles, R.array.Audio554442_track_descriptions, R.array.Audio554442_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
        	// The manager is already working, for example after recreation during a load, so its
        	// broadcast will deliver the playlist; on a fresh start the flags are worked out
        	// again, and a running expansion shows the spinner.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio554442_track_types, R.array.Audio554442_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	if (Audio554442_PlaylistManager.isExpanding(this)) {
        		showRefreshSpinner();
        	}
        }

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null){
	        displayRotation = display.getRotation();
	    }

	    // -1 tells applyThemeColors to derive the accent from the toolbar theme.
	    applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok,
		    	new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			showingTrackInfo = false;
		    		}
		    	}
	        )
	        .setOnCancelListener(
			    new DialogInterface.OnCancelListener() {
			    	@Override
			    	public void onCancel(DialogInterface dialog) {
		    			showingTrackInfo = false;
			    	}
			    }
	        )
			.create();
			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
	        pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
			    	// Cancelling the progress dialog stops the lookup, and removeDialog(3)
			    	// discards it so the next showDialog(3) builds it again.
			    	if (metadataTask != null) {
			    		metadataTask.cancel(true);
			    		metadataTask = null;
			    		pendingTrackItem = null;
			    		removeDialog(3);
			    	}
			    }
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2 each section is shown only when its text is non-empty; empty ones hide the
		// heading, divider and text together.
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
			    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			    if (tv != null) {
			    	tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			    }
			    
			    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    	if (artistHeading != null) {
			    		artistHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (artistLine != null) {
			    		artistLine.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    		tv.setText(trackInfoArtist);
			    		tv.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (artistHeading != null) {
			    		artistHeading.setVisibility(View.GONE);
			    	}
			    	if (artistLine != null) {
			    		artistLine.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    		tv.setVisibility(View.GONE);
			    	}
			    }

			    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    View albumLine = trackInfoView.findViewById(R.id.album_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    	if (albumHeading != null) {
			    		albumHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (albumLine != null) {
			    		albumLine.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    		tv.setText(trackInfoAlbum);
			    		tv.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (albumHeading != null) {
			    		albumHeading.setVisibility(View.GONE);
			    	}
			    	if (albumLine != null) {
			    		albumLine.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    		tv.setVisibility(View.GONE);
			    	}
			    }
			    
			    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			    View yearLine = trackInfoView.findViewById(R.id.year_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    	if (yearHeading != null) {
			    		yearHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (yearLine != null) {
			    		yearLine.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    		tv.setText(trackInfoYear);
			    		tv.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (yearHeading != null) {
			    		yearHeading.setVisibility(View.GONE);
			    	}
			    	if (yearLine != null) {
			    		yearLine.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    		tv.setVisibility(View.GONE);
			    	}
			    }
			    
			    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    	if (shoutcastHeading != null) {
			    		shoutcastHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (shoutcastLine != null) {
			    		shoutcastLine.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    		tv.setText(trackInfoShoutcast);
			    		tv.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (shoutcastHeading != null) {
			    		shoutcastHeading.setVisibility(View.GONE);
			    	}
			    	if (shoutcastLine != null) {
			    		shoutcastLine.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    		tv.setVisibility(View.GONE);
			    	}
			    }

			    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    	if (descriptionHeading != null) {
			    		descriptionHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (descriptionLine != null) {
			    		descriptionLine.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    		tv.setText(trackInfoDescription);
			    		tv.setVisibility(View.VISIBLE);
		            	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            if (scrollView != null) {
			            	// Scrolling is posted so it happens after the restored description has
			            	// been laid out.
			            	scrollView.post(new Runnable() {
			                    @Override
			                    public void run() {
			                    	scrollView.scrollTo(0, trackInfoScrollY);
			                    }
			            	});
			            }
			    	}
			    } else {
			    	if (descriptionHeading != null) {
			    		descriptionHeading.setVisibility(View.GONE);
			    	}
			    	if (descriptionLine != null) {
			    		descriptionLine.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    		tv.setVisibility(View.GONE);
			    	}
			    }
			}
			break;
		case 3:
			// Each showDialog(3) starts a new lookup for pendingTrackItem. Live streams go to the
			// stream info task unless their uri equals lastBadHtml, which shows the dialog at once
			// with empty metadata. Assets are read through a file descriptor, and other items are
			// fetched remotely.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.LoadListener callback = new Audio554442TrackLoadListener(this, item);
						metadataTask = new StreamInfoTask(callback);
						((StreamInfoTask) metadataTask).execute(item.uri);
					} else {
						showTrackInfoDialog(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
						
					TrackInfoCallback infoCallback = new Audio554442TrackInfoReceiver(this, item);
					
					if (item.isAsset()) {
						metadataTask = new AssetInfoTask(infoCallback);
						try {
							String assetName = item.uri;
	                        // Assets sit under the playlist folder; for example a folder "tracks"
	                        // and uri "a.mp3" open "tracks/a.mp3".
	                        String assetPath = playlist != null ? playlist.folder : null;
	                        if (assetPath != null && !"".equals(assetPath)) {
	                            assetName = assetPath + "/" + assetName;
	                        }
                            ((AssetInfoTask)metadataTask).execute(getAssets().openFd(assetName));
						} catch (IOException e) {
						    // When the asset cannot be opened, the pending lookup is cleared and
						    // the fallback runnable is posted.
						    e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio554442TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						metadataTask = new RemoteInfoTask(infoCallback);
						((RemoteInfoTask) metadataTask).execute(item.uri);
					}
				}
			} else {
				// Without a pending item the failure runnable is posted, which reports through the
				// main thread.
				if (mainHandler != null) {
					mainHandler.post(new Audio554442TrackInfoFailureRunnable(this));
				}
			}
			break;
		default:
			break;
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					            
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
	    } else {
	        menu.removeItem(R.id.share);
	    }
	    
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not reach a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		
		blinkController.stop();
		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			
			String shareText = "";

			// Sharing prefers what the service plays: the listening-to text for the now-playing
			// title, followed by a space and the uri when shareable. Without a service track the
			// playlist's current item is described instead.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle); 
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.hasShareableUri()) {
					if (shareText.length() > 0 ) {
						shareText += " ";
					}
					shareText += playingItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				// No currently playing track
				shareText = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
			}
		    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		    startActivity(shareIntent);

		    handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first so restoreListPosition returns to it once the
			// expanded playlist is bound.
			saveListPosition();
			expandPlaylistInService();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {

		super.onPause();
		
		saveListPosition();
		
		retainingInstance = false;
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
		if (playlistMode != null) {
			SubMenu submenu = playlistMode.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				
				int itemId = (mode == Playlist.ShuffleMode.SHUFFLE) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = submenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		MenuItem replayMode = menu.findItem(R.id.repeat_mode);
		if (replayMode != null) {
			SubMenu submenu = replayMode.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = submenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	startSetRingtoneService(pendingRequestTrack, 1);
	            }
	            break;
	        }
	        case 2: {
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		startSetRingtoneService(pendingRequestTrack, 2);
	            }
	            break;
	        }
	        case 3: {
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		startSetRingtoneService(pendingRequestTrack, 4);
	            }
	            break;
	        }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
		
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio554442_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistInService();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
	    
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The playback service is bound with a START action intent and created if needed, so
			// it runs while this screen is visible.
			Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
	        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
		}
		
		// Brings the controls up to date with whatever the service reported while the screen was
		// stopped.
		refreshPlaybackUi();

	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio554442_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		hideRefreshSpinner();	
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Hands a new playlist to the service without losing its place. If the service plays a
	 * different list, nothing changes. If it plays the same list in another object, the current
	 * track is found again in the new object, first by item and then by uri, and the playback
	 * state is copied.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The playlists are the same, but the order of the tracks may have changed.
					int itemIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the item
					// being played; otherwise the active item is searched for.
					if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
						// The currently selected item is not up to date. Try to find
						// the currently running item in the new playlist.
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							itemIndex = newPlaylist.indexOf(activeItem);
							if (itemIndex == -1) {
								// If the item can't be found in the new playlist, try looking for it by URI.
								itemIndex = newPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							itemIndex = -1;
						}
					}
					
					// An index of -1, meaning the track was not found, leaves the new playlist's
					// current index as it was.
					if (newPlaylist.isValidIndex(itemIndex)) {
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}		
	}

	/**
	 * Before API 23 writing system settings needs no approval, so the check only happens from 23
	 * on.
	 */
	private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	private void showToast(String text) {
		// Null or empty texts are ignored.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The accent is either the given colour or a contrast colour for the toolbar background. The
	 * secondary colour blends that background with the accent, for indicators that are off.
	 */
	private void applyThemeColors(int secondaryColor) {
		
		if (secondaryColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
            	int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(this, toolbarThemeResId);
            	accentColor = ThemeUtils.getContrastColor(toolbarBackgroundColor);
            }
		} else {
			accentColor = secondaryColor;
		}

        this.secondaryColor = accentColor;
        
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
        	int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(this, toolbarThemeResId);
        	this.secondaryColor = ThemeUtils.blendColors(toolbarBackgroundColor, accentColor);
        }
        
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
	}

    /**
     * The manager loads the JSON file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.action.LOAD", null, this, Audio554442_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554442_playlist.json");
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }

    /**
     * Selects the row, then asks the service to play it. Nothing is sent if the adapter, the item
     * or the service is missing. If the service is no longer bound it is bound again; otherwise
     * the controls are refreshed.
     */
    private void playTrackAt(final int itemId) {
    	if (playlist != null) {
	    	playlist.setCurrentIndex(itemId);
    	}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(itemId);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
                audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", itemId);
				startService(intent);
				// The title view is looked up again on the next setTrackTitle.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
			        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
    }

	/**
	 * Types 1, 2 and 4 are the values passed to startSetRingtoneService; any other value throws.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch(type) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.action.SAVE", null, this, Audio554442_PlaylistManager.class);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554442_playlist.json");
		// The playlist goes through the manager's static shared slot, which must be filled before
		// the service reads it.
		Audio554442_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

    private void updatePlayPauseButtons(boolean playing) {
    	// Exactly one of play and pause is visible; pause shows only while this screen's playlist
    	// is playing.
    	playing =  playing && isPlayingCurrentPlaylist();
		int newVisibility = playing ? View.GONE : View.VISIBLE;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setVisibility(newVisibility);
		}

		newVisibility = playing ? View.VISIBLE : View.GONE;
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(newVisibility);
		}

    }

    private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
    }

	private void setTrackTitle(String statusText) {
		// The text is stored even when no view is found, so it can be saved and compared later.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
    }

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }

	private void restoreListPosition() {
		// Mode 0 is a private preferences file for this activity; 0 is the default when nothing
		// has been stored.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
		    }
		}
    }

	/**
	 * -1, meaning no row is fully visible, is stored as 0. commit writes synchronously so the
	 * position is on disk before the activity is paused.
	 */
	private void saveListPosition() {
		int firstVisibleItem = 0;
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
					}
					if (playlist != null) {
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
    }

	/**
	 * The seek bar is looked up again on every call. While this playlist plays, it takes the
	 * track's duration and position and a listener that seeks on user drags; otherwise every
	 * control is reset to the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
		        if (audioService.hasTrack()) {
		        	// The title is taken from the service only while no title view is cached yet,
		        	// no status is known, or the placeholder is shown.
		        	seekBar.setMax(audioService.getDuration());
		        	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
			        	setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	int position = audioService.getPosition();
		        	if (position != -1) {
        				seekBar.setProgress(position);
		        		setCurrentTimeText(TimeFormatter.format(position));
		        	} else {
        				seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
		        	}
		        	int duration = audioService.getDuration();
		        	if (duration != -1) {
			        	setTotalTimeText(TimeFormatter.format(duration));
		        	} else {
			        	setTotalTimeText("0:00");
		        	}
		        	if (audioService.isPlaying()) {
		        		// The progress updater keeps rescheduling itself once a second while
		        		// playing.
		        		seekBar.postDelayed(progressUpdater, 1000);
		        	}
		        } else {
		        	seekBar.setProgress(0);
		        }
		        seekBar.setOnSeekBarChangeListener(
		        	new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Only user drags seek, and only in this playlist; the time label
							// follows the drag in both cases.
							if (fromUser && audioService != null) {
							    if (isPlayingCurrentPlaylist()) {
							    	audioService.seekTo(progress);
							    }
								setCurrentTimeText(TimeFormatter.format(progress));
							}							
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
		        	}
		        );
		        updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Nothing of this playlist is playing: reset the controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null) {
				    adapter.notifyDataSetChanged();
				}
			}
		}
    }
	
	/**
	 * Updates the seek bar once a second and stops rescheduling when playback is no longer
	 * running, so a paused track leaves the last position shown.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
	        	int seekPosition = audioService.getPosition();
	        	if (seekPosition != -1) {
    				seekBar.setProgress(seekPosition);
	        		setCurrentTimeText(TimeFormatter.format(seekPosition));
	        	} else {
    				seekBar.setProgress(seekPosition);
	        		setCurrentTimeText("0:00");
	        	}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Called when a lookup ends. The pending state is cleared at once and the dialog work is
	 * posted to the main thread. With metadata (compared by reference against the empty instance)
	 * the stream title is appended below the item title after a blank line, and online status,
	 * listeners and bitrate fill the stream section.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata trackMetadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

                @Override
                public void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (trackMetadata.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastInfo = (trackMetadata.status != 0) ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
	                    shoutcastInfo += lineSeparator
	                                     + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
	                    shoutcastInfo += lineSeparator
	                                     + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
	                    shoutcastInfo += lineSeparator
	                                     + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
	                    shoutcastInfo += lineSeparator
	                                     + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
                    {
                    	trackInfoArtist = "";
                    	trackInfoAlbum = "";
                    	trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
				}
				
			});
		}
	}
	
	private boolean isNewHtml(String uri) {
		// A null uri never counts as new.
		return (uri != null) && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone radio for ringtones, then starts the ringtone service with the item, its folder and
	 * the type. Each failed check shows its own message.
	 */
	private void startSetRingtoneService(int pendingRequestTrack2, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
				AudioItem item = null;
            	if (playlist.isValidIndex(pendingRequestTrack2)) {
	            	item = playlist.getItem(pendingRequestTrack2);
            	}
            	if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	} else { 
            		if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();            		
            		} else {
            			if (!isCellAvailable() && ringtoneType == 1) {
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();            		
            			} else {
            				Intent intent = new Intent(this, SetRingtoneService.class);
            				intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
            				intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            				intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            				startService(intent);
            			}
            		}
            	}
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Stores the pending action, then asks for storage permission, first with an explanation when
	 * the system says one is due. If the permission is already granted it continues at once,
	 * mapping types 1, 2 and 3 to 1, 2 and 4, and clears the pending fields.
	 */
	private void requestPermissionAndSetAs(final int pendingRequestType3, final int position) {
		
		pendingRequestType = pendingRequestType3;
		pendingRequestTrack = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested
				// once the user accepts it.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The action type serves as the request code, which
							// onRequestPermissionsResult reads back.
							ActivityCompat.requestPermissions(Audio554442.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}
						
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, onCancelListener);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestType);
			}
		} else {
			switch (pendingRequestType3) {
			case 1:
				startSetRingtoneService(pendingRequestTrack, 1);
				break;
			case 2:
				startSetRingtoneService(pendingRequestTrack, 2);
				break;
			case 3:
				startSetRingtoneService(pendingRequestTrack, 4);
				break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}	
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, positiveListener);
		// Both buttons share one listener, which tells them apart by the button value.
		builder.setNegativeButton(android.R.string.cancel, positiveListener);
		builder.setOnCancelListener(cancelListener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	private static String getEventName() {
		// Always yields "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}
	
	/**
	 * Applies the mode to the service and the playlist, updates the indicator and stores it under
	 * REPEAT_MODE, where getRepeatMode reads it first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}		
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the secondary colour; ONE_TRACK and ALL_TRACKS use the accent, with ONE_TRACK
	 * getting the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Switching to SHUFFLE shuffles this playlist. The service's list is shuffled too, except when
	 * hasSameOrder reports it already matches ours. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}			
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the accent; SEQUENTIAL restores the icon
	 * with the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (playlistMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Fills the shared slot with an empty playlist carrying the path and modes, then asks the
	 * manager to expand it from the resource arrays and save it. The result arrives as
	 * PLAYLIST_EXPANDED, which hides the spinner shown here.
	 */
	private void expandPlaylistInService() {
		Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554442.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554442_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.path = "Audio554442/playlist_3";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = this.getClass().getName();
		Audio554442_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554442_track_files);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554442_track_titles);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554442_track_descriptions);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554442_track_types);
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554442_playlist.json");
		intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();		
	}

	/**
	 * Binds the playlist to the adapter, restores the scroll position, then handles auto-play.
	 * Playback starts only when the service is stopped, or paused on another playlist; for
	 * example, a track paused in this same list is not restarted.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554442));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a requested track and without playFirstOnConnect there is nothing to
				// start, and the flag is left as it is.
				if (!playFirstOnConnect) {
					return;
				}
				boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame) {
					playTrackAt(0);
				}
			}
			playFirstOnConnect = false;
		}
	}
	
	private SharedPreferences getAudioPreferences() {
		// A fixed name, so the stored shuffle and repeat modes are shared by every screen that
		// uses it.
		return getSharedPreferences("com.aldetro.mohamedramadan.AudioActivity", 0);
	}

	/**
	 * The stored mode wins. readStoredRepeatMode falls back to OFF when nothing is stored, so the
	 * playlist and service fallbacks apply only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readStoredShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode readStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			// valueOf throws if the stored name is not a RepeatMode constant.
			String repeatName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		
		return repeatMode;
	}

	private Playlist.ShuffleMode readStoredShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			// valueOf throws if the stored name is not a ShuffleMode constant.
			String playlistName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistName);
		}
		
		return playlistMode;
	}
	
	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, for example title T, artist A
	 * and year Y give "T (A, Y)", and appends the uri when shareable. An item without a title is
	 * described by its uri alone. The result is always wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem playingItem) {
		String text = "";
		if (playingItem != null) {
	        String title = playingItem.title;
	    	if (title != null && title.length() > 0) {

	    		String property1 = playingItem.artist;
	    		String property2 = playingItem.album;
	    		String property3 = playingItem.year;
	    		
	    		boolean hasProperty1 = property1 != null && property1.length() > 0;
	    		boolean hasProperty2 = property2 != null && property2.length() > 0;
	    		boolean hasProperty3 = property3 != null && property3.length() > 0;
	    		
	    		if (hasProperty1 || hasProperty2 || hasProperty3) {
	    			text = title + " (";
	    			if (hasProperty1) {
	    				text += property1;
	    				if (hasProperty2) {
	    					text += ", " + property2;
	    				}
	    				if (hasProperty3) {
	    					text += ", " + property3;
	    				}
	    			} else if (hasProperty2) {
	    				text += property2;
	    				if (hasProperty3) {
	    					text += ", " + property3;
	    				}
	    			} else if (hasProperty3) {
	    				text += property3;
	    			}
	    			text += ")";
	    		} else {
	    			text = title;
	    		}
				if (playingItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += playingItem.uri;
				}
	        } else if (playingItem.uri != null && playingItem.uri.length() > 0) {
	    		text = playingItem.uri;
	    	}
	    }
	    
		return getString(R.string.listening_to, text);
	}

	/**
	 * Without the refresh item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		startProgressWhenReady = false;
		if (refreshMenuItem != null) {
	        MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapsing also clears a request that was waiting for the menu.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
		    MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The label is made visible again so blinking never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * A device counts as having a phone radio unless the telephony service reports
	 * PHONE_TYPE_NONE; without a telephony service it is assumed to have one.
	 */
	private boolean isCellAvailable() {
	    boolean result = true;
	    TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (tel != null) {
	        int phoneType = tel.getPhoneType();
	        result = !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
	    }
	    return result;
	}
	
	/**
	 * Explains the need and, on the positive button, opens the system write-settings screen for
	 * this app with request code 50, which onActivityResult handles. Any other button or a cancel
	 * drops the pending action.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestType3, int pendingRequestTrack2) {
		
		pendingRequestType = pendingRequestType3;
		pendingRequestTrack = pendingRequestTrack2;

		// Setting a ringtone, notification or alarm sound needs the user's approval
		// to write system settings; it is granted on the system settings screen.

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
	
					Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
					Audio554442.this.startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}
	
}
