/*
 * Runs an audio player screen. A RecyclerView lists one playlist above transport controls, a seek
 * bar and shuffle and repeat indicators, while playback goes to a bound AudioService and downloads
 * to a bound AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by Audio554453_PlaylistManager; that manager's local broadcasts
 * then replace the playlist field and pass it on to the player service. onStart binds both
 * services and registers the broadcast receivers, and onStop undoes all of that; the CacheSyncTask
 * sweep starts only once both services are connected. Context menu actions drive playback,
 * downloads, sharing and a two-step permission flow that hands the chosen row to
 * SetRingtoneService.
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
import android.content.res.Resources;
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

public class Audio554453 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{


    /**
     * Request code of a sound-setting flow in progress: 1 ringtone, 2 notification, 3 alarm, -1
     * none. It is kept across the system write-settings screen so that onActivityResult can resume
     * the flow, and every ending path of that flow puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position picked in the context menu. The RingtoneManager type comes from
     * pendingRequestCode. It is passed as the first (position) argument of setItemAsSound, and
     * -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when Playlist.isExpandable reports that the resource track lists must be expanded by
     * the playlist manager. The playlist then arrives through manager broadcasts, onStop saves it
     * and onRestart reloads or re-expands it. The flag is kept in the saved instance state.
     */
    private boolean playlistExpandable = false;
    /**
     * Asks for track 0 to be played once both a playlist and the player service exist. The service
     * connection callback and refreshPlaylistAdapter consume it and clear it, so it fires at most
     * once.
     */
    private boolean autoPlayPending = false;
    private static boolean keepRunning = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction = false;
    /**
     * Set by onCreateOptionsMenu and null until the menu exists. While it is null,
     * showRefreshAction can only record refreshPending.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Remembers a request to show refresh progress made before the menu was built.
     * onCreateOptionsMenu honours it, and it is saved under the "StartProgressWhenActionReady"
     * key.
     */
    private boolean refreshPending = false;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; otherwise
     * the item is removed from the menu.
     */
    private boolean shareOnToolbar = true;
    /**
     * These four flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected, so an entry can only act when its flag is set.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * -1 means not yet resolved; onCreate fills it through AccentColors, and the share fallback
     * text uses it for the app name.
     */
    int appNameResId = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheInterface cacheItemHolder;

    /**
     * Last text put into the track title by setTrackTitleText, even when no view was found.
     * Several handlers compare it with the no_track string to decide whether the title may be
     * overwritten or blanked. It is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so that quick mode changes replace the shown text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting icon colours. applyThemeColors overwrites both, and the indicators and buttons are
     * tinted from them.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private int toolbarColor;    // color of toolbar
    /**
     * A bind can be requested before its callback arrives. onStart checks both flags so that it
     * does not bind twice, and onStop unbinds when either one is set, which releases a bind still
     * in flight as well.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    /**
     * cacheServiceBound is set by the connection callback; cacheServiceBindRequested is set when
     * bindService is called and is the flag onStop tests before unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The one cache sweep of the current start cycle. startCacheSync runs a sweep only while this
     * is null, and only onStop cancels the task and resets the field, so at most one sweep runs
     * between an onStart and the following onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped by every tick of progressBlinker, so the current time text is hidden on one tick and
     * shown on the next.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it posts to the thread that built the activity; it is
     * used to run dialog work after the current dialog call returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent. The connection callback
     * or refreshPlaylistAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * View inflated for the track info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. All of them are written to the
     * instance state, so after recreation the dialog can be refilled without fetching again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * Item whose information is being fetched; non-null while a fetch is pending. It is saved as a
     * Parcelable, and onCreate treats a restored value as an interrupted fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Compared with a live stream's uri in onPrepareDialog; when they match, no stream query
     * starts and empty metadata is shown at once. It is volatile, so a write from any thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Views looked up lazily by their setters. onStop clears seekBar and trackTitleView so the
     * next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both are taken from the binders in the connection callbacks. audioService stays set after a
     * disconnect and is cleared only in onDestroy, so many checks pair it with playerBound or a
     * playlist comparison.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Context menu group ids. onCreateContextMenu adds each entry with its group id as the action
     * and the row position as the item id, and onContextItemSelected switches on the group.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_GROUP_ID = 11;
    private static final int DOWNLOAD_COMPLETE_GROUP_ID = 12;
    private static final int DOWNLOAD_STOP_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_COMPLETE_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    /**
     * Ids passed to showDialog. DIALOG_STREAM_INFO is the wait dialog whose preparation starts a
     * fetch, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_STREAM_INFO = 3;

    /**
     * When the player service connects, the UI is refreshed, the service's playlist is reconciled
     * with this screen's playlist, any pending autoplay is run, and then the cache sweep is tried.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws. serviceReference.get() may
            // give null, which the null checks below allow for.
            ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceReference.get();
            playerBound = true;

            // Runs before the playlist reconciliation, so the seek bar and title show whatever the
            // service is doing at the moment of connection.
            refreshPlaybackUi();
            // A track that was paused before the screen connected starts blinking its time again,
            // just as a Paused broadcast would make it.
            if( audioService != null && isPlayingThisPlaylist() ) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if( state == AudioService.PlaybackState.Paused ) {
                    if( progressBlinker != null ) {
                        progressBlinker.start();
                    }
                }
            }

            // Apply autoPlayTrack if set (from Intent extra or playTrackAt)
            if( playlist != null && audioService != null ) {
                // Three cases. A service without a playlist, or with an empty one, gets this
                // screen's playlist. A service holding the same playlist makes this screen adopt
                // the service's instance. A service holding a different playlist, such as another
                // screen's, is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if( playlist.isSamePlaylist(servicePlaylist) ) {
                    // Adopting the service's instance means that the current index and playback
                    // state drawn in the rows are the ones the service itself changes.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index wins over the generic request. Both flags are cleared
                // here, so refreshPlaylistAdapter does not start playback a second time.
                if( autoPlayTrack >= 0 ) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Show the current shuffle and repeat modes on the indicators
            updateShuffleIndicator(getShuffleMode());
            // Indicators are repainted from getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateRepeatIndicator(getRepeatMode());
            // The sweep starts only if the cache service is bound as well; otherwise the cache
            // connection callback starts it later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference.
            playerBound = false;
        }
    };


    /**
     * Calls save with the shared cache file name, then mergeAndDelete with this screen's own cache
     * file name, and then tries the sweep, which also needs the player connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)cacheBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.save("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio554453_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Nothing else in this activity reads cacheItemHolder after this point.
            cacheItemHolder = null;
        }
    };

    /**
     * Checks the rows' cache states once both services are bound.
     */
    private void startCacheSync() {
        // Example: if the cache service connects first, its call returns here without effect; the
        // later player connection finds both flags set and starts the task.
        if( playerBound && cacheServiceBound && cacheSyncTask == null ) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads every field through this reference, so it must be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Tick action of the paused-state blink. Each run flips the current time view between visible
     * and invisible; stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run() {
                if( currentTimeView != null ) {
                    if( blinkVisible ) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = ! blinkVisible;
                }
            }
        });

    /**
     * Polls the service position every 1000 ms while it plays and stops rescheduling itself as
     * soon as isPlaying is false. A position of -1 means the service has none, so the time text
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if( audioService == null || seekBar == null ) {
                return;
            }
            int position = audioService.getPosition();
            if( position != -1 ) {
                seekBar.setProgress(position);
                String text = TimeFormatter.format(position);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if( audioService.isPlaying() ) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Dispatches on the view id of the transport buttons and the two indicator buttons that
     * onCreate wired to this listener.
     */
    @Override
    public void onClick(View view) {
        if( view == null ) return;
        int id = view.getId();

        if( id == R.id.play ) {
            if( audioService != null ) {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 when there is no playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = 0;
                if( playlist != null ) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

            }
        } else if( id == R.id.pause ) {
            if( audioService != null ) {
                // Pause and stop only send the matching action to the service; the state
                // broadcasts that follow update the UI.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if( id == R.id.stop ) {
            if( audioService != null ) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if( id == R.id.prev ) {
            // While the service plays this playlist it handles Previous. Otherwise only the local
            // current index moves and the list is redrawn, without starting playback.
            if( isPlayingThisPlaylist() ) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if( id == R.id.next ) {
            // Next mirrors Previous; the local fallback advances with the MANUAL reason.
            if( isPlayingThisPlaylist() ) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if( playlist != null ) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if( id == R.id.indicator_shuffle ) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the toast states the
            // new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if( id == R.id.indicator_repeat ) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch( repeatMode ) {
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

    /**
     * Registered in onStart for the ringtone service's set and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET".equals(action) ) {

            } else if( "com.aldetro.mohamedramadan.SetRingtoneService.ERROR".equals(action) ) {

            }
        }
    }

    /**
     * Handles results from the playlist manager service. Loaded and expanded playlists replace the
     * playlist field, a missing saved playlist triggers an expansion, and an expansion error ends
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // This decision is made before the playlist field is replaced, because it compares
                // the service's playlist with the old one. It is false when there is no service or
                // when the service holds a different playlist; a service with no playlist counts
                // as updatable.
                boolean updateService = true;
                if( audioService == null
                    || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) )
                {
                    updateService = false;
                }
                // The current modes are read first and copied onto the loaded playlist, so the
                // user's shuffle and repeat choices survive the swap.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554453_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track where it can;
                    // updateService then hands the playlist over again with startIndex 0.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A playlist loaded from disk is saved back at once; the expanded case below
                    // saves through the SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    if( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls and restarts the blink if the service is paused on
                    // this playlist, as the connection callback does.
                    refreshPlaybackUi();
                    if( audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        if( progressBlinker != null ) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if( "com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Nothing was loaded from the saved file, so the playlist is rebuilt by expanding
                // the resource arrays.
                expandPlaylist();

            } else if( "com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean updateService = true;
                if( audioService == null
                    || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) )
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio554453_PlaylistManager.getCurrentPlaylist();
                if( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator is hidden even when the manager has no playlist to hand
                // over.
                hideRefreshAction();

            } else if( "com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {

            } else if( "com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // The status extra must hold a PlaylistStatus name, since valueOf throws on any
                // other string. Only ERROR_EXPANDING ends the refresh indicator.
                String status = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
                if( status != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if( playlistStatus == PlaylistStatus.ERROR_EXPANDING ) {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( ! isPlayingThisPlaylist() ) return;

            if( "com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action) ) {
                String state = intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");
                // The state extra must name a PlaybackState; valueOf throws on a null or unknown
                // value.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch( playerState ) {
                    // Stopped resets progress and buttons and blanks the title, unless the title
                    // shows the no_track text.
                    case Stopped:
                        if( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitleText("");
                        }
                        break;

                    // Preparing shows the service's now-playing text with the pause button
                    // visible, and resets the progress while loading.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the whole playback UI, which also restarts the
                    // once-a-second progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if( progressBlinker != null ) {
                            progressBlinker.start();
                        }
                        break;
                }

                // The rows are redrawn after every state change so that their playing markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if( "com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    int position = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }

            } else if( "com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a title that shows something other than no_track is blanked, which
                // matches the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
                if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                } else if( audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && ! statusText.equals(getString(R.string.no_track)) )
                {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);

            } else if( "com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action) ) {

            } else if( "com.aldetro.mohamedramadan.broadcast.ERROR".equals(action) ) {
                // A player error message replaces the track title; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
                if( message != null ) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554453_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    /**
     * A background of -1 means no colour was supplied, and then the controls bar keeps its
     * background. The text colour is passed on either way, and -1 there makes applyThemeColors use
     * the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if( bgColor != -1 ) {
            toolbarColor = bgColor;

            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if( container != null ) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that the base class installs.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // These request codes must match those passed from onContextItemSelected: 1 ringtone, 2
        // notification, 3 alarm. pendingTrackIndex holds the list position here.
        switch( requestCode ) {
            case 1:
            {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0 is read.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Request codes other than 1 to 3 belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared whatever the outcome, denial included, so a later grant cannot
        // apply an earlier row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code that requestWriteSettingsPermission uses for the system settings screen.
        // The result code is ignored and the grant is checked again with canWriteSettings.
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                // The flow resumes only when both pending values survived; the storage permission
                // step follows next.
                if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, this one included, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is the second step of setting a sound, after any WRITE_SETTINGS grant. It makes sure
     * storage can be written, then hands the item to SetRingtoneService. requestCode selects the
     * sound type and position holds the list position.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        // Stored so that the rationale dialog's listener and onRequestPermissionsResult can find
        // the sound type and row.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permissionStatus != PackageManager.PERMISSION_GRANTED ) {
            // When Android asks for a rationale, a confirm dialog comes first. OK requests the
            // permission with pendingRequestCode, so the result callback can map 1, 2 or 3 to a
            // sound type; cancel, back or outside touch clears the pending state.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // try again after user accepts
                                ActivityCompat.requestPermissions(Audio554453.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);

            } else {
                // no rationale needed, so ask for permission directly
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

        } else {
            // the needed permission is already granted
            switch( requestCode ) {
                case 1:
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings page. OK starts
     * that page for result code 50, and onActivityResult picks the flow up again; declining clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // try again after user accepts
                        Intent allowIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the write-settings page of this app alone.
                        allowIntent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
                        startActivityForResult(allowIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
     * back or outside touch calls cancelListener instead, so both callers clear pending state
     * there as well.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Brings the controls in line with the service. While the service holds this playlist, the
     * seek bar is enabled and filled from its track; otherwise everything resets to an idle "0:00"
     * state with the no_track title. The seek bar is looked up again on each call because onStop
     * clears the field.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if( seekBar != null ) {
            if( audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at 0, and the title and times are left as
                // they were.
                if( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no title view yet,
                    // no status, or the placeholder, so an error message that is already shown
                    // stays.
                    if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if( total != -1 ) {
                        String text = TimeFormatter.format(total);
                        setTotalTimeText(text);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Polling starts only during playback, and progressUpdater stops on its own
                    // once playback ends.
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Only drags by the user seek, and
                // only while the service still holds this playlist; the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if( fromUser && audioService != null ) {
                            if( isPlayingThisPlaylist() ) {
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
                });
                // audioService is non-null in this branch, because the enclosing condition checked
                // it.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so that no row still shows an active marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds the view on first use and does nothing when the layout lacks it; setTotalTimeText
     * follows the same rule.
     */
    private void setCurrentTimeText(String text) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when no view exists, so later comparisons against it see the
        // text that was meant to be shown.
        statusText = text;
        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays the row at position. The local current index is set first, then the item is looked up
     * through the adapter, so position must be an adapter row; without an adapter, an item or a
     * service, nothing is sent.
     */
    private void playTrackAt(final int position) {
        if( playlist != null ) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if( item != null ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                // The index travels as an extra, and the service was handed this playlist just
                // before.
                intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX",  position);
                startService(intent);

                // Cleared so that the next setTrackTitleText looks up the view again.
                trackTitleView = null;

                // After a disconnect audioService can still be set while playerBound is false.
                // Binding with the play intent then reconnects, and the connection callback
                // refreshes the UI.
                if( ! playerBound ) {
                    playerBindRequested = true;
                    bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                // Validation runs only when the service already holds a playlist; with none, the
                // new list is handed over directly below.
                Playlist.validate();
                // equals() compares against the playlist field. All callers pass that same
                // playlist, so it is the same check on newPlaylist.
                if( ! servicePlaylist.equals(playlist) ) {
                    // A service playing an unrelated playlist is left untouched and does not get
                    // the new one.
                    if( ! servicePlaylist.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    // The service's current position is kept when the item there is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item, then by uri. Example: the service is at index 3
                    // playing X, and X sits at 5 in the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if( index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item the index is -1, isValidIndex rejects it, and
                            // the new list keeps its own current index.
                            index = -1;
                        }
                    }
                    if( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the rows of the new list show what the service
                // is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to save the playlist as "Audio554453_playlist.json". The playlist
     * itself goes through the manager's static current-playlist holder, set just before the start
     * command; only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.SAVE", null,
            this, Audio554453_PlaylistManager.class);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554453_playlist.json");
        Audio554453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads "listIndex" from this activity's own preferences, with 0 when the key is absent, and
     * scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if( preferences != null ) {
            int listIndex = preferences.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list, is stored as 0. With
     * a playlist it also stores the playback state name and the current index. commit writes
     * synchronously. Nothing is saved before the layout manager exists.
     */
    private void saveScrollPosition() {
        if( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( index == RecyclerView.NO_POSITION ) index = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", index);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the playlist. The adapter is created on the first call, with this activity as its
     * click and context-menu listener; later calls swap the playlist into it. After the saved
     * scroll is restored, any pending autoplay is tried.
     */
    private void refreshPlaylistAdapter() {
        if( recyclerView == null ) {
            return;
        }
        if( recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist,  R.layout.audio_list_row_audio554453));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if( playlist != null && audioService != null ) {
            if( autoPlayTrack >= 0 ) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so playback already running is not interrupted. Example: launched with
                // AutoPlayTrack 2 while another screen's list plays, nothing starts, but the
                // request is still cleared.
                if( audioService.isStopped() || (audioService.isPaused() && ! samePlaylist) ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if( autoPlayPending ) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && ! samePlaylist) ) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if( position < 0 ) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if( playlist == null || ! playlist.isValidIndex(position) ) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if( item != null ) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if( ringtoneAllowed && hasTelephony() ) {
            menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if( notificationAllowed ) {
            menu.add(NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if( alarmAllowed ) {
            menu.add(ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if( shareAllowed ) {
            menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        if( item != null ) {
            addPlaybackAndCacheItems(menu, position, item);
        }
    }

    /**
     * Offers the play, pause, stop, restart and download groups that onContextItemSelected would
     * act on for this row.
     */
    private void addPlaybackAndCacheItems(ContextMenu menu, int position, AudioItem item) {
        // Play is always offered. Pause and stop appear only for the service's current row, while
        // it plays or while it is not stopped.
        menu.add(PLAY_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_play);
        // current can be true only when audioService is non-null, and the two calls after it rely
        // on that.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        if( current && audioService.isPlaying() ) {
            menu.add(PAUSE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if( current && ! audioService.isStopped() ) {
            menu.add(STOP_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        boolean known = audioCacheService != null && audioCacheService.hasItem(item.uri);
        // Rows unknown to the cache service use CacheItem.empty(), so the checks below can read
        // its flag and state.
        CacheItem cacheItem = known ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        if( current || known ) {
            menu.add(RESET_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        // Downloadable non-live rows get one choice: delete when the file is cached, cancel while
        // queued or downloading with the service bound, otherwise download-and-play and
        // download-only.
        if( item.isDownloadable() && ! item.type.isLiveStream() ) {
            if( cacheItem.cached ) {
                menu.add(DELETE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_delete);
            } else if( audioCacheService != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING) ) {
                menu.add(DOWNLOAD_STOP_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(DOWNLOAD_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_COMPLETE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position comes back as the item id; -1 marks an entry that is not a row action
        // and goes to the base class.
        int position = menuItem.getItemId();

        if( position == -1 ) {
            return super.onContextItemSelected(menuItem);

        } else {
            switch( menuItem.getGroupId() ) {
                // Shows the wait dialog; onPrepareDialog then starts the fetch for
                // gettingTrackInfoItem.
                case TRACK_INFO_GROUP_ID:
                    if( playlist != null ) {
                        AudioItem item = playlist.getItem(position);
                        if( item != null ) {
                            gettingTrackInfoItem = item;
                            showDialog(DIALOG_STREAM_INFO);
                        }
                    }
                    break;

                // Download-complete entries play like a plain play request.
                case PLAY_GROUP_ID:
                case PLAY_COMPLETE_GROUP_ID:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_GROUP_ID:
                    // The menu may be stale, so the row must still be the service's current one in
                    // the same playlist before a pause or stop is sent.
                    if( audioService != null && playlist != null ) {
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case STOP_GROUP_ID:
                    if( audioService != null && playlist != null ) {
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restart rewinds the row when it is the service's current one, and with a bound
                // cache service sets its cached size to 0. Either of these redraws the list.
                case RESET_GROUP_ID:
                    if( audioService != null && playlist != null ) {
                        boolean resetPlaylist = false;
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                            resetPlaylist = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }

                        if( audioCacheService != null ) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setItemSize(uri, 0);
                            resetPlaylist = true;
                        }
                        if( resetPlaylist ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Sound entries go straight to the storage permission step when system settings
                // may be written; otherwise they first ask for the write-settings grant.
                case RINGTONE_GROUP_ID:
                    if( ringtoneAllowed ) {
                        if( canWriteSettings() ) {
                            // The list position travels as the position argument and ends up in
                            // pendingTrackIndex. The request code 1, 2 or 3 picks the
                            // RingtoneManager type later.
                            setAsSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP_ID:
                    if( notificationAllowed ) {
                        if( canWriteSettings() ) {
                            setAsSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case ALARM_GROUP_ID:
                    if( alarmAllowed ) {
                        if( canWriteSettings() ) {
                            setAsSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Download and play. A PendingIntent to the player's PLAY action carries the row
                // index, playlist id, manager prefix, optional title and a nested PendingIntent
                // that loads the saved playlist file; it goes to the cache service together with
                // the download.
                case DOWNLOAD_GROUP_ID:
                    if( playlist != null ) {
                        AudioItem item = playlist.getItem(position);
                        if( item != null && item.isDownloadable() && ! item.type.isLiveStream() ) {
                            // Each PendingIntent gets its own RequestCodes.next() value.
                            // PendingIntents are matched by intent and request code but not by
                            // extras, so with flags 0 a shared code could return an earlier intent
                            // carrying old extras.
                            int requestCode = RequestCodes.next();
                            Playlist tempDownloadPlaylist = playlist;
                            String itemTitle = item.title;
                            Intent playIntent = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);

                            if( tempDownloadPlaylist != null ) {
                                playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", tempDownloadPlaylist.id);
                            }
                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554453_PlaylistManager.getActionPrefix());

                            if( itemTitle != null && ! itemTitle.isEmpty() ) {
                                playIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio554453_PlaylistManager.createLoadIntent(this, "Audio554453_playlist.json");
                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if( autoPlayIntent != null ) {
                                // The bound service takes the request directly; otherwise a
                                // DOWNLOAD start command carries the same uri, the autoplay flag
                                // and the PendingIntent.
                                if( audioCacheService != null ) {
                                    audioCacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only; same two routes, with autoplay false.
                case DOWNLOAD_COMPLETE_GROUP_ID:
                    if( playlist != null ) {
                        AudioItem item = playlist.getItem(position);
                        if( item != null && item.isDownloadable() && ! item.type.isLiveStream() ) {
                            if( audioCacheService == null ) {
                                Intent downloadIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
                                startService(downloadIntent);

                            } else {
                                audioCacheService.downloadSimple(item.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case DOWNLOAD_STOP_GROUP_ID:
                    if( playlist != null && audioCacheService != null ) {
                        AudioItem item = playlist.getItem(position);
                        if( item != null ) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Delete goes through the bound service when there is one, or else through a
                // DELETE start command with the item's uri.
                case DELETE_GROUP_ID:
                    if( playlist != null ) {
                        AudioItem item = playlist.getItem(position);
                        if( item != null ) {
                            if( audioCacheService == null ) {
                                Intent deleteIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item.uri);
                                startService(deleteIntent);

                            } else {
                                audioCacheService.delete(item.uri);
                            }
                        }
                    }
                    break;

                // Shares the row's formatted now-playing text as plain text. A missing item or
                // playlist gives a toast and no share sheet.
                case SHARE_GROUP_ID:
                    if( shareAllowed ) {
                        Intent sharingIntent = null;
                        if( playlist != null ) {
                            AudioItem item = playlist.getItem(position);
                            if( item != null ) {
                                String msg = getNowPlayingText(item);
                                if( msg.length() == 0 ) {
                                    msg = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if( sharingIntent != null ) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                default:
                    // Groups not handled above go to the base class; every handled group returns
                    // true.
                    return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable ) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio554453_PlaylistManager.readStatus(this);
            if( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( playlistStatus == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);  // 1 day
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingInfo = false;

        setToolbarTitle(R.string.Audio554453_activity_title);

        // Inflate the music controls stub
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if( controlsStub != null ) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated controls keep the ids from their own layout, which the
            // findViewById calls below depend on.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsStub.inflate();
            if( inflatedView == null ) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Wire the transport buttons inside the controls view
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( appNameResId == -1 ) {
            appNameResId = AccentColors.getAppNameResId(this);
        }

        // A restored gettingTrackInfoItem means a fetch was interrupted, so showingInfo is set and
        // any playlist load below uses a minimum age of 0.
        if( savedInstanceState != null ) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if( gettingTrackInfoItem != null ) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, before any service is connected.
            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if( intent != null ) {
            // -1 when the extra is absent, meaning nothing is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is not already loading, expandability is decided now. An expandable
        // playlist requests a load with a one-day value, or 0 while the info dialog is up;
        // otherwise a playlist is built from the resource arrays and shown at once.
        if( ! Audio554453_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554453_track_types, R.array.Audio554453_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                long minLoadTime = 86400000L;  // 1 day
                if( showingInfo || showingTrackInfo ) {
                    minLoadTime = 0;
                }
                loadPlaylist(minLoadTime);

            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio554453/playlist_14";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                    R.array.Audio554453_track_files, R.array.Audio554453_track_titles,
                    R.array.Audio554453_track_descriptions, R.array.Audio554453_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }

        } else {
            // A load is already running, for example after recreation. Expandability is recomputed
            // only on a fresh start, and the refresh indicator is shown if the manager is
            // expanding.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554453_track_types, R.array.Audio554453_track_files);
                needRefreshAction = playlistExpandable;
            }
            if( Audio554453_PlaylistManager.isExpanding(this) ) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 means no explicit colour yet, so theme colours are used until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if( gettingTrackInfoItem != null ) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if( ! playerBound && ! playerBindRequested ) {
            playerBindRequested = true;
            Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if( ! cacheServiceBound && ! cacheServiceBindRequested ) {
            cacheServiceBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED");
            filter.addAction("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldetro.mohamedramadan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if( playlistExpandable && ! Audio554453_PlaylistManager.isBusy(this) ) {
            savePlaylist();
        }

        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding keys on the requested flag, so a bind whose callback has not arrived yet is
        // released too.
        if( cacheServiceBindRequested ) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
        }

        if( playerBound || playerBindRequested ) {
            unbindService(playerServiceConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Formats an item for sharing: the title, then album, artist and year in parentheses, then the
     * uri when it is shareable, all wrapped in the listening_to string. Example: title "T", artist
     * "R", year "2001" and no album give "T (R, 2001)". A title-less item falls back to its uri,
     * and a null item wraps "".
     */
    private String getNowPlayingText(AudioItem item) {
        String msg = "";
        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                if( hasAlbum || hasArtist || hasYear ) {
                    msg = title + " (";
                    if( hasAlbum ) {
                        msg += album;
                        if( hasArtist ) {
                            msg += ", " + artist;
                        }
                        if( hasYear ) {
                            msg += ", " + year;
                        }
                    } else if( hasArtist ) {
                        msg += artist;
                        if( hasYear ) {
                            msg += ", " + year;
                        }
                    } else if( hasYear ) {
                        msg += year;
                    }
                    msg += ")";
                } else {
                    msg = title;
                }
                if( item.hasShareableUri() ) {
                    if( msg.length() > 0 ) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if( uri != null && uri.length() > 0 ) {
                    msg = item.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Sends the row to SetRingtoneService with its playlist folder and sound type. External
     * storage must be mounted, the row must exist, live streams are refused, and the ringtone type
     * also needs telephony; each failure shows its own toast.
     */
    private void setItemAsSound(int position, int soundType) {
        if( isExternalStorageMounted() ) {
            AudioItem item = null;
            if( playlist != null ) {
                if( playlist.isValidIndex(position) ) {
                    item = playlist.getItem(position);
                }
                if( item != null ) {
                    if( item.type.isLiveStream() ) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();

                    } else if( hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE ) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);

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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    static private boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewBadHtml(String url) {
        // A null uri returns false, so a live stream without a uri gets empty metadata at once.
        return url != null && ! url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String key) {
        // Needs the bound cache service and a non-empty key; the service maps the key to a path,
        // and the file is tested on disk.
        return audioCacheService != null && key != null && key.length() > 0
            && new File(audioCacheService.getPath(key)).exists();
    }

    /**
     * Returns "audio_event".
     */
    static private String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Starts an expansion. A playlist built by an expander with only path, load mode, modes and
     * owner set goes into the manager's static holder. The EXPAND command carries the four
     * resource array ids, the save file name and SAVE_AFTER_EXPANDING. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio554453_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio554453/playlist_14";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        Audio554453_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554453_track_files);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554453_track_titles);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554453_track_descriptions);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554453_track_types);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554453_playlist.json");
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch( soundType ) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId  = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId  = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId  = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch( menuItem.getItemId() ) {
            case R.id.stop:
                if( audioService != null ) {
                    Intent switchIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(switchIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text unless it is the no_track string, adding a
            // shareable uri. Without a service track it formats the playlist's current item; with
            // neither it uses the app name.
            case R.id.share:
                String msg = "";
                if( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    if( title != null && title.length() > 0 ) {
                        if( ! title.equals(getString(R.string.no_track)) ) {
                            msg = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if( item != null && item.hasShareableUri() ) {
                        if( msg.length() > 0 ) {
                            msg += " ";
                        }
                        msg += item.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }
                if( msg.length() == 0 ) {
                    msg = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(sharingIntent);

                handled = true;

                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if( menuItem != null ) {
            SubMenu subMenu = menuItem.getSubMenu();
            if( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if( menuItem != null ) {
            SubMenu subMenu = menuItem.getSubMenu();
            if( subMenu != null ) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch( repeatMode ) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if( shareOnToolbar ) {
            MenuItem menuItem = (MenuItem) menu.findItem(R.id.share);
            if( menuItem != null ) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( menuItem != null ) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);

        }

        refreshMenuItem = null;
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( refreshPending ) {
                showRefreshAction();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request waits in
     * refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the refresh item's action view if the menu exists, and drops any request still
        // waiting.
        if( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch( id ) {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            case DIALOG_STREAM_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_STREAM_INFO);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch( id ) {
            case DIALOG_TRACK_INFO:
                // Each optional section is shown with its heading and divider only when its text
                // is non-empty, and hidden together with them otherwise; a missing title shows
                // track_has_no_title.
                if( showingTrackInfo && trackInfoView != null ) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if( textView != null ) {
                        String s;
                        if( trackInfoTitle == null || trackInfoTitle.length() == 0 ) {
                            s = getString(R.string.track_has_no_title);
                        } else {
                            s = trackInfoTitle;
                        }
                        textView.setText(s);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if( textView != null ) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if( textView != null ) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if( textView != null ) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if( textView != null ) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if( textView != null ) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after layout, when the
                            // description's height is known.
                            if( scrollView != null ) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_STREAM_INFO:
            {
                // Picks the fetch by item kind. Live streams use StreamInfoTask unless
                // isNewBadHtml rejects the uri, in which case empty metadata is shown at once.
                // Assets use AssetInfoTask, and every other item uses RemoteInfoTask.
                final AudioItem item = gettingTrackInfoItem;
                if( item != null ) {
                    if( item.type.isLiveStream() ) {
                        if( isNewBadHtml(item.uri) ) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask.LoadListener streamListener = new TrackLoadCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    gettingTrackInfoItem = item;
                    TrackInfoCallback fileListener = new TrackInfoReadyCallback(this, item);
                    if( item.isAsset() ) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and uri "a.mp3" open the asset "f/a.mp3"; a null
                            // or empty folder opens the uri as it is.
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if( uiHandler != null ) {
                                uiHandler.post(new Audio554453TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{ item.uri });
                    return;
                }
                // With no item to fetch, as after a restore without one, the wait dialog is
                // removed once the current showDialog has finished, and a toast says so.
                if( uiHandler != null ) {
                    uiHandler.post(new Audio554453TrackInfoFailureRunnable(this));
                }
            }
            break;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Receives the fetched metadata. Fetch state is cleared at once; the dialog work is posted
        // to the main thread, which removes the wait dialog, fills the trackInfo fields and shows
        // the info dialog.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if( uiHandler != null ) {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run() {
                    removeDialog(DIALOG_STREAM_INFO);
                    // Metadata is compared by reference with the shared TrackMetadata.empty()
                    // instance. Example: title "News" with stream title "Live" gives "News", two
                    // line separators, then "Live".
                    if( info != null && info != TrackMetadata.empty() ) {
                        final String CRLF = System.getProperty("line.separator");
                        if( info.getStreamTitle().length() > 0 ) {
                            trackInfoTitle = item.title + CRLF + CRLF + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. Listener counts and bitrate follow on
                        // separate lines.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + CRLF + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + CRLF + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + CRLF + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + CRLF + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so this reports true.
        boolean allowed = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the given value as the
     * MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long minimumTimeSinceSavedMillisecs) {
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554453.PlaylistManager.action.LOAD", null,
            this, Audio554453_PlaylistManager.class);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554453_playlist.json");
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumTimeSinceSavedMillisecs);
        startService(intent);
    }

    /**
     * SHUFFLE only recolours the button and keeps its drawable; any other mode restores the
     * shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            switch( shuffleMode ) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the local and the service playlist. On SHUFFLE the local list is
     * reshuffled, and the service list only when its order differs from the local one, so a shared
     * instance is not shuffled twice. The mode is stored as "PLAYLIST_MODE", and a toast appears
     * only for a non-empty message, so menu choices stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist toPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( toPlaylist != null ) {
            toPlaylist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                boolean needsShuffle = (playlist != null ? ! toPlaylist.hasSameOrder(playlist) : true);
                if( needsShuffle ) {
                    toPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ only
     * in colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {
            switch( repeatMode ) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service, the local playlist and the indicator, then stores it as
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. readRepeatPref defaults to OFF for a missing key, so the
     * playlist and service fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if( repeatMode != null ) {
            return repeatMode;
        }

        if( playlist != null ) {
            repeatMode = playlist.repeatMode;
        } else if( audioService != null ) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if( shuffleMode != null ) {
            return shuffleMode;
        }

        if( playlist != null ) {
            shuffleMode = playlist.shuffleMode;
        } else if( audioService != null ) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if( preferences != null ) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if( preferences != null ) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences, which this activity uses for the
        // scroll position and playback snapshot.
        SharedPreferences preferences = getSharedPreferences("com.aldetro.mohamedramadan.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 resolves the icon colour from the toolbar theme and keeps the current active colour if
     * the theme attribute is missing. The inactive colour starts equal to the active one and is
     * derived from the theme when it can be. Controls and text take the active colour; the two
     * indicators start inactive until their update methods run.
     */
    private void applyThemeColors(int themeTextColor) {
        if( themeTextColor == -1 ) {
            // no explicit text color was given, so get the default style color
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if( toolbarThemeId != 0 ) {
                themeTextColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeIconColor = themeTextColor;
            }
        } else {
            activeIconColor = themeTextColor;
        }
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if( themeId != 0 ) {
            inactiveIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, themeId), activeIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if( imageView != null ) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if( imageView != null ) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if( textView != null ) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if( textView != null ) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if( imageView != null ) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if( imageView != null ) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if( imageView != null ) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if( imageView != null ) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if( textView != null ) {
            textView.setTextColor(activeIconColor);
        }
    }

    private void stopBlinking() {
        // Does nothing until the current time view has been found, and leaves that view visible.
        if( progressBlinker != null && currentTimeView != null ) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this same playlist, whatever its playback state; false when
        // either side is null.
        boolean thisPlaylist = false;
        if( audioService != null && playlist != null ) {
            thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return thisPlaylist;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // reports false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private void updatePlayPauseButtons(boolean play) {
        // Exactly one of the two buttons is visible. Pause shows only while play is true and the
        // service holds this playlist.
        boolean showPlay = play && isPlayingThisPlaylist();

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            // Hide Play when playing
            playButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            // Show Pause only when playing
            pauseButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Background sweep that brings the cache records of this playlist's rows in line with the
     * files on disk and the player. A cached flag whose file is gone is cleared. DOWNLOADED
     * becomes cached when the file exists and NONE otherwise. QUEUED items resume while the
     * network is up. Stale playing markers become STOPPED, and the current row gets STREAMING,
     * PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554453 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // The fields are read once, off the main thread, and the loop works on these copies.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;

            if( currentPlaylist != null && activity.audioCacheService != null ) {
                boolean networkUp = NetworkUtils.isConnected();

                if( audioService != null ) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // activeItem matters only together with samePlaylist, since every use below
                    // pairs thisPlayer with it.
                    AudioItem activeItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for( int i = 0; i < count && ! isCancelled(); ++i ) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if( item != null ) {
                            String uri = item.uri;
                            boolean thisPlayer = item.isSameAs(activeItem);

                            if( activity.audioCacheService.hasItem(uri) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A locked item is unlocked unless its cached file still exists.
                                if( cacheItem.cached ) {
                                    if( ! activity.cachedFileExists(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    // A downloaded item is locked if its file exists. Otherwise it
                                    // goes back to NONE.
                                    if( activity.cachedFileExists(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // itemState comes from the record read before the updates above,
                                // so a DOWNLOADED item reset to NONE in this pass is still tested
                                // with its old state.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if( networkUp && itemState == CacheItem.CacheState.QUEUED ) {
                                    if( item.isDownloadable() && ! item.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if( (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (! samePlaylist || ! thisPlayer) )
                                {
                                    // Clear stale active marker
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            if( samePlaylist && thisPlayer ) {
                                if( audioService.isPlaying() ) {
                                    if( audioService.isStreaming() ) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;

                                } else if( audioService.isPaused() ) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a player service only the file checks run; queued downloads and
                    // playing markers are left as they are.
                    int count = currentPlaylist.size();
                    for( int i = 0; i < count && ! isCancelled(); ++i ) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if( item != null ) {
                            String uri = item.uri;
                            if( activity.audioCacheService.hasItem(uri) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if( cacheItem.cached ) {
                                    if( ! activity.cachedFileExists(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }

                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( activity.cachedFileExists(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;
            // The list is redrawn only for an uncancelled sweep that changed something, and only
            // while the recycler exists.
            if( ! isCancelled() && dataChanged && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
