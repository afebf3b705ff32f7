/*
 * Shows an audio playlist with a transport bar and forwards user actions to a bound AudioService
 * and AudioCacheService, as direct calls or start intents. onStart binds both services and
 * registers three local broadcast receivers; onStop may save the playlist, then cancels cache
 * syncing, unbinds and unregisters. The playlist is either built at once from resource arrays or
 * arrives by broadcast from Audio554449_PlaylistManager, and is then handed to the service. Once
 * both services connect, a CacheSyncTask reconciles row cache states in the background. Row menus
 * set system sounds, manage downloads and run a track info lookup shown through dialogs 3 and 2.
 */
package com.aldetro.mohamedramadan;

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
 * The activity is its own click listener for the transport buttons, and its own row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio554449
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Found in onCreate and then used without null checks in several places, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is created. It is saved and restored with the
     * instance state.
     */
    private boolean progressRefreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only an expandable playlist
     * turns it on.
     */
    private boolean needRefreshAction;
    /**
     * Local playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, so that both sides share one object and one
     * current index.
     */
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that must be loaded or expanded by the
     * manager service rather than built directly. It also decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private AudioCacheInterface cacheWatcher;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means not resolved yet. onCreate fills it once, and the share actions use it to name the
     * app in their fallback text.
     */
    int appNameResId = -1;

    /**
     * These four menu flags and shareActionEnabled are all true as declared. They are read each
     * time a menu is built, and again when a context choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the dialog 3 setup use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * once, either by onServiceConnected or by refreshPlaylistAdapter, whichever gets to a bound
     * service with a playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this activity shares one reachability checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    // context menu groups
    private static final int GROUP_SET_RINGTONE           = 1;
    /**
     * These ids tag each context menu entry with its action. The first three also serve as
     * permission request codes, so onRequestPermissionsResult can switch on the same values, and
     * they must differ from REQUEST_SETTINGS.
     */
    private static final int GROUP_SET_NOTIFICATION       = 2;
    private static final int GROUP_SET_ALARM              = 3;
    private static final int GROUP_SHARE                  = 4;
    private static final int GROUP_TRACK_INFO             = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY      = 11;
    private static final int GROUP_DOWNLOAD               = 12;
    private static final int GROUP_CANCEL_DOWNLOAD        = 13;
    private static final int GROUP_RESET_AND_PLAY         = 14;
    private static final int GROUP_RESET_AND_CUE          = 15;
    private static final int GROUP_PAUSE_AND_RESET        = 16;
    private static final int GROUP_STOP_AND_RESET         = 17;
    private static final int GROUP_RESET_PROGRESS         = 18;
    private static final int GROUP_DELETE                 = 19;

    /**
     * Returns "audio_event". The value is built from the activity type string.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio554449_activity_title);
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

    /**
     * Asks the shared checker whether a parent screen can be reached, passing the "material" style
     * name.
     */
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Nothing is restored here. onCreate reads every saved key itself, because the playlist setup
     * there depends on those values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the track info dialog, any lookup still in progress, and the refresh and title state.
     * The key strings must match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A non-null item means a track info lookup was running. onCreate treats it as restoring
        // track info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists. Otherwise the last stored trackInfoScrollY is not written, and onCreate reads
        // the default of 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        // progressRefreshing is stored under this key, so a refresh spinner that was pending
        // before the menu existed is shown again after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The current title is saved so that onCreate can show it again before the audio service
        // reconnects.
        outState.putString("StatusText", currentTitle);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String currentTitle;

    private AudioService audioService;
    /**
     * serviceBinding means bindService was called; serviceBound means the connection arrived.
     * onStart checks both to avoid a second bind, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Bridges the bound AudioService to this screen. On connect it syncs the seek bar, reconciles
     * the local and service playlists, runs any pending autoplay, and may start cache syncing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Code below tests audioService for null before each use, rather than relying on this
            // cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar is refreshed first, so the controls reflect whatever the service is
            // already doing before the playlist is reconciled.
            updateSeekBar();

            // A service that is paused on this playlist makes the elapsed time blink, just as the
            // Paused broadcast would.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty playlist is left playing it. The local
                // list adopts the service's instance only when isSamePlaylist matches.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // playback service ongoing. check if it matches the local playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on, both sides use one object, so current index and playback
                        // state changes on one side show up on the other.
                        playlist = servicePlaylist;
                        // startIndex 0 with autoplay off keeps the service from starting playback
                        // just because a playlist was handed to it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no playback service ongoing. start new playback with local playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayPending. Both are cleared so
                // that a later reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // startCacheSync begins only if the cache service is already connected as well, so
            // whichever of the two connections finishes second starts the sync.
            updateModeIndicators();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Connection to the cache service. It keeps the service reference used by the context menu,
     * the download actions and CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // save is called with the shared cache file name, then mergeAndDelete with this
            // activity's own cache file name, and only after that can syncing start.
            audioCacheService.save("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio554449_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping the watcher with the connection means no cache callbacks are kept for a
            // service that is gone.
            cacheWatcher = null;
        }
    };

    /**
     * Checks the rows' cache states once both services are bound.
     */
    private void startCacheSync()
    {
        // Requires both services and no existing task. cacheSyncTask is cleared only in onStop, so
        // the sync runs at most once between an onStart and the next onStop.
        if (serviceBound && cacheBound && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back reference, since it
            // is not tied to a particular instance by nesting alone.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True whenever the service is attached to a playlist that isSamePlaylist matches, whether it
     * is playing, paused or stopped. It is false if either side is null.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return
            (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // toggles the current time display while paused
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable() {

            // Each tick flips visibility, so the elapsed time flashes while playback is paused.
            // The flashing stops when resetCurrentTimeView stops the timer and forces the view
            // visible.
            @Override
            public void run() {

                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });


    /**
     * Polls the service position once a second and mirrors it on the seek bar and elapsed label.
     * It reschedules itself only while the service is playing, so a pause or stop ends the loop,
     * and updateSeekBar starts it again.
     */
    private Runnable progressRunnable =
        new Runnable() {

            @Override
            public void run() {
                // onDestroy nulls audioService, so a poll that was already queued ends here
                // without touching the service.
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {

                    int time = audioService.getPosition();

                    // -1 means the service has no position to report, so the label falls back to
                    // 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);

                        String timeString = TimeFormatter.format(time);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(time);

                        setCurrentTime("0:00");
                    }

                    // see if we should loop again

                    if (audioService.isPlaying()) {
                        // The next poll runs in 1000 ms. It is queued on the seek bar's own
                        // message queue, so it runs on the UI thread.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };

    /**
     * Looks the seek bar up again on each call, because onStop drops it. When the service is
     * attached to this playlist, it shows the duration, position, title and play state and starts
     * polling. Otherwise it disables the bar and shows the empty no_track state.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            // An attached service may still have no track, in which case only the progress is
            // reset. The listener and buttons below are set either way.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached, no title is set, or the title is the no_track placeholder. playTrackAt
                // and onStop null trackTitleView to force this refresh.
                if ((trackTitleView == null) ||
                        (currentTitle == null) ||
                        currentTitle.equals(getString(R.string.no_track)))
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                String timeString;

                int time = audioService.getPosition();

                // For example, a position of 75000 is formatted by TimeFormatter into the elapsed
                // label, while -1 shows 0:00.
                if (time != -1) {
                    seekBar.setProgress(time);

                    timeString = TimeFormatter.format(time);
                } else {
                    seekBar.setProgress(0);

                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                time = audioService.getDuration();

                // The same -1 rule applies to the duration label. The seek bar's maximum was
                // already set from getDuration above.
                if (time != -1) {
                    timeString = TimeFormatter.format(time);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);

                // The polling loop is started only for a playing service. A paused service keeps a
                // fixed position until a broadcast or a drag changes it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every call. Only user drags seek the service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from progressRunnable and the broadcasts also fire this
                    // callback with fromUser false. Returning for those keeps programmatic updates
                    // from seeking the player back to where it already is.
                    if (fromUser == false || audioService == null) {
                        return;
                    }

                    // Dragging while the service holds another playlist only moves the label and
                    // never seeks that playlist.
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }

                    String text = TimeFormatter.format(progress);
                    setCurrentTime(text);
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // The service is absent or holds a different playlist, so the bar is disabled and
            // every label returns to the empty state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetCurrentTimeView();

            // The rows are redrawn against the detached state, so no row keeps showing stale
            // playback marks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the pause blink and forces the label visible. Without the second step, a blink stopped
     * mid-cycle could leave the elapsed time hidden.
     */
    private void resetCurrentTimeView()
    {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Unlike updateSeekBar, this leaves the maximum and the enabled state alone and only zeroes
     * the progress and the label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both modes come from getShuffleMode and getRepeatMode, which read the saved preferences
     * first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * The visibility the next blink tick applies. It flips after each tick.
     */
    private boolean blinkState = false;

    /**
     * Builds the controls and list, restores saved state, then picks where the playlist comes
     * from. If the manager is idle, an expandable playlist is requested from its cache and a plain
     * one is built at once from resources. If the manager is busy, the refresh flags are
     * recomputed only on a fresh start, and the spinner shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio554449_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // A value of -1, the same as View.NO_ID, makes the stub keep the id set in the
            // inflated layout rather than assigning a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up lazily in several places, so each lookup here only
        // happens if the field is still null.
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
        // The list's size does not depend on its contents, so item changes don't force the
        // RecyclerView itself to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AccentColors.getAppNameResId(this);
        }

        // True when the info dialog was showing or a lookup was pending. In that case the cache
        // age limit below is switched off.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A restored info dialog or a pending lookup turns off the 24-hour cache age limit
            // below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending lookup counts as restoring track info even if the dialog itself was not
            // yet showing.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTitle = savedInstanceState.getString("StatusText");

            // The saved title is shown at once. updateSeekBar keeps it unless it is the
            // placeholder.
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction  = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Read on every creation, recreation included. refreshPlaylistAdapter only acts on it when
        // the service is stopped or paused on another playlist.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, a second request would race it, so this
        // branch only starts work when the manager is idle.
        if (!Audio554449_PlaylistManager.isLoadingOrExpanding(this)) {
            // have not started loading this playlist, so check if need to expand it

            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio554449_track_types,
                    R.array.Audio554449_track_files);

            // The expandable path is asynchronous. playlist stays null until
            // PlaylistManagerReceiver handles PLAYLIST_LOADED or, after a failed load, triggers
            // expansion through PLAYLIST_NOT_LOADED. That receiver is registered in onStart.
            if (playlistExpandable) {
                // expandable. enable the refresh option
                needRefreshAction = true;

                // load playlist from cache; limit its age to 24 hours unless restoring state
                long cacheWindow =
                    (!showingTrackInfo && !restoringTrackInfo)
                        ? 86400000L
                        : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When restoring track info, 0 is
                // passed instead.
                loadPlaylistFromCache(cacheWindow);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list fills during onCreate. The path and owner name match what
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio554449/playlist_10";

                Playlist.PlaylistExpander resourceExpander =
                    expander.withResources(this,
                        R.array.Audio554449_track_files,
                        R.array.Audio554449_track_titles,
                        R.array.Audio554449_track_descriptions,
                        R.array.Audio554449_track_types);
                // The persisted shuffle and repeat choices are applied when the playlist is built,
                // so the first display already respects them.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // playlist is loading. refresh action might now be invalid

            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio554449_track_types,
                        R.array.Audio554449_track_files);

                // On a fresh start while the manager is busy, the refresh item follows
                // expandability. After recreation, the restored values are kept instead.
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner now. If the menu does not exist yet,
            // showRefreshProgress defers it.
            if (Audio554449_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // set the volume control stream to the music stream

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // The display rotation at creation is kept in lastRotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme, because no
        // toolbar swatch has arrived yet.
        applyThemeColors(-1); // no cached theme color available
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Cancels a running metadata lookup and stops the blink timer before teardown. It also nulls
     * audioService, so any progress poll still queued returns early.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // A pending item cleared here can no longer be picked up by a callback that finishes late.
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * The action and row waiting on a permission or settings grant. Both are -1 when nothing is
     * pending, and onActivityResult checks both before resuming.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Requests storage permission for a ringtone, notification or alarm action on trackIndex. If
     * the permission is already held, the sound is set at once. If a rationale is due, a confirm
     * dialog comes first. Otherwise the system prompt opens directly, and
     * onRequestPermissionsResult finishes the job using the saved index.
     */
    private void requestRingtonePermission(int code, final int trackIndex)
    {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // permission not granted. check if can ask this up-front

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // show the rationale before asking

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request uses pendingRequestCode, stored at entry, so
                                    // onRequestPermissionsResult sees the same group id it would
                                    // have got from code.
                                    ActivityCompat.requestPermissions(Audio554449.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                    break;
                                }

                                // The negative button shares this listener. Any choice other than
                                // OK abandons the request.
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    };

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(message, listener, cancelListener);

            } else {
                // No rationale is due, so the system prompt opens directly. Its result arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }

        } else {
            // already have permission, so do whatever work we need to do now

            switch (code) {

                case GROUP_SET_RINGTONE: {
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case GROUP_SET_NOTIFICATION: {
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case GROUP_SET_ALARM: {
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request code for the system write-settings screen. It differs from every group id, so
     * onActivityResult can tell it apart.
     */
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Before API 23 the write-settings permission is granted at install time, so only API 23 and
     * later need the runtime check.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? Settings.System.canWrite(this)
            : true;
    }

    /**
     * Asks, through a confirm dialog, to open the system screen where the user lets this app
     * change system settings. onActivityResult picks up the chain with the stored code and index
     * when the user returns.
     */
    private void requestWriteSettings(int code, final int trackIndex)
    {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;


        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI points the settings screen at this app's own entry.
                            i.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
                            startActivityForResult(i, REQUEST_SETTINGS);
                            break;
                        }

                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };


        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing the maximum age as an
     * extra. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, not as a
     * return value.
     */
    private void loadPlaylistFromCache(long milliSecs)
    {
        final Intent intent =
            new Intent("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Audio554449_PlaylistManager.class);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554449_playlist.json");
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls
     * back to the saved row. If the service is bound, it also carries out any pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554449));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistAttached = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts. It plays only if the service is stopped, or paused on
                // a different playlist. A service playing anything, or paused on this playlist, is
                // left as it is.
                boolean canPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlistAttached);
                if (canPlay) {
                    playTrackAt(autoPlayTrack);
                }
                // The intent's track is dropped even when it was not played, so it can't fire
                // later by surprise.
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean playlistAttached = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlistAttached);
                if (canPlay) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }

            // Reached only after one of the autoplay branches, so the pending flag is spent either
            // way.
            autoPlayPending = false;
        }
    }

    /**
     * Marks index as current locally, hands the whole playlist to the service and sends its play
     * action with the track index. The first call binds the service if it isn't bound; later calls
     * refresh the controls directly.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is checked through the adapter. With no adapter, or an index it cannot resolve,
        // nothing is sent to the service.
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());

            intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar replace the title with
            // the service's now-playing text.
            trackTitleView = null;

            // Binding with the same play intent means onServiceConnected runs updateSeekBar once
            // the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * currentTitle is updated even when the view is absent, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title)
    {
        currentTitle = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when playing is true and the service
     * holds this playlist, so another playlist's playback never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row is stored every time the screen is left, so
        // refreshPlaylistAdapter can scroll back to it.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private int lastRotation = -1;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the audio and cache services if no bind is pending, registers the three local
     * receivers, then refreshes the controls. audioService survives onStop, so after a restart
     * this refresh can use the earlier reference before the new connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Together the two flags stop a second bindService call while a connection is pending or
        // already made.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Five service actions go to one receiver. It ignores all of them unless the service holds
        // this playlist.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED");
            filter.addAction("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldetro.mohamedramadan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager's results come back only through these actions. Without this receiver, a
        // requested load or expansion would never reach the list.
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }


    /**
     * Saves an expandable playlist unless the manager is busy with it, then cancels cache syncing,
     * unbinds both services, unregisters every receiver and drops cached views. A later onStart
     * rebuilds all of it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving while the manager is saving or expanding would overlap its write, so the save is
        // skipped then.
        if (playlistExpandable && !Audio554449_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling with interruption lets the task's loop stop at its next isCancelled
            // check. Clearing the field allows the next onStart to start a fresh sync.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // cacheBinding stays true from onStart until here, so it covers both a pending and a
        // completed cache connection.
        if (cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so that updateSeekBar and the setters look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * For an expandable playlist, refreshes the ads and checks the manager's status. EXPANDED
     * triggers a new expansion; SAVED reloads from cache only if the copy is more than 24 hours
     * old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio554449_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // update if playlist is >24 hours old
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator and
     * stores the mode name under REPEAT_MODE. A toast is shown only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to storage before returning, unlike apply.
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in themeColor. Any other value falls through to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int primaryColor =
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary);

                    repeatImage.setColorFilter(primaryColor);

                    // This filter replaces the one set just above, so ALL_TRACKS is drawn in
                    // themeColor.
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * when the mode is SHUFFLE. Choosing SEQUENTIAL only changes the mode and does not reorder
     * anything here. The mode name is then stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is shuffled only when its order differs from the local one. When
            // the service holds the local object itself, the local shuffle above has already
            // reordered it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service playlist only if it is not the same as the local one
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    // SHUFFLE only recolors the indicator and keeps whatever icon is already
                    // showing.
                    shuffleImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.aldetro.mohamedramadan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * If the refresh item already exists, its action view is expanded now. Otherwise
     * progressRefreshing records the request, and onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        } else {
            progressRefreshing = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner requested before the menu existed won't appear
     * after the work is done.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    /**
     * Hands the manager an empty playlist shell carrying the same path, modes and owner name, then
     * asks it to expand the track resources into that shell and save the result. The answer
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner shows until then.
     */
    private void expandPlaylist()
    {
        final Intent intent;
        // The intent targets the application context, so the request does not depend on this
        // activity instance.
        intent = new Intent("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio554449_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio554449/playlist_10";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        // The shell is passed through the manager's static slot rather than as an intent extra.
        // PlaylistManagerReceiver reads the finished list from the same slot.
        Audio554449_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio554449_track_files);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio554449_track_titles);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio554449_track_descriptions);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio554449_track_types);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME",
            "Audio554449_playlist.json");

        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    public final void onItemClick(int position)
    {
        // RecyclerView reports NO_POSITION, which is -1, for a row that is no longer bound, so
        // negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The current list is placed in the manager's static slot, and the manager's SAVE action
     * writes it to the playlist JSON file.
     */
    private void savePlaylist()
    {
        final Intent intent =
            new Intent("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.action.SAVE",
                null,
                this,
                Audio554449_PlaylistManager.class);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554449_playlist.json");

        Audio554449_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void restoreListPosition()
    {
        // The activity's own preferences hold listIndex, with 0 as the default. saveListPosition
        // writes it in onPause and before a refresh.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // No completely visible row, for example in an empty list, gives NO_POSITION, which is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playlist's playback state name and current index are written along
                        // with the list position.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
        // name. A missing key gives SEQUENTIAL.
        return (prefs != null)
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * The order of sources is stored preference, then the local playlist, then the service, then
     * SEQUENTIAL. The later sources are used only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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
     * Same order as getShuffleMode: stored preference, local playlist, service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Toast toast = null;

    /**
     * A single Toast is reused, so quick repeated taps replace the text shown instead of queuing
     * one toast per tap.
     */
    private void showToast(String messageText)
    {
        if ((messageText != null) && (messageText.length() > 0)) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }


    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device without a telephony manager counts as a phone. Only PHONE_TYPE_NONE rules out a
     * phone, and that hides or blocks the ringtone option.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null)
            || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String ringtoneTypeLabel(int type)
    {
        int labelResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class reach here. Any other
                // type throws.
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return getString(labelResId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and the index is
     * valid, that the track is not a live stream, and that a ringtone is being set on a phone.
     * Each failed check ends in a long toast. Only then does it start SetRingtoneService with the
     * item, the playlist folder and the sound type.
     */
    private void setRingtoneForTrack(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed on devices without telephony. Only the
                // ringtone type needs a phone.
                if (!isPhoneDevice()
                        && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starting colors, used until applyThemeColors assigns the resolved theme colors during
     * onCreate.
     */
    private int themeColor = 0xdfffffff; // -536870913
    private int tintColor  = 0xdfffffff; // -536870913

    /**
     * Resolves themeColor, from the toolbar theme's icon color when schemeColor is -1 and from
     * schemeColor otherwise. It derives tintColor as the inactive variant, then paints the
     * controls: themeColor for play, pause, skip and the labels, tintColor for shuffle and repeat.
     */
    private void applyThemeColors(int schemeColor)
    {
        if (schemeColor == -1) {

            int theme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A theme id of 0 means the attribute is not set. themeColor then keeps its previous
            // value.
            if (theme != 0) {

                schemeColor =
                    ThemeUtils.getIconColor(
                        ThemeUtils.createThemedContext(this, theme));

                themeColor = schemeColor;
            }

        } else {

            themeColor = schemeColor;
        }

        // tintColor equals themeColor unless the toolbar theme supplies an inactive color below.
        tintColor = themeColor;

        {
            int theme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {

                tintColor =
                    ThemeUtils.getInactiveIconColor(
                        ThemeUtils.createThemedContext(this, theme),
                        themeColor);
            }
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Both mode indicators start in the inactive tint. updateModeIndicators, run on
            // service connection and playlist load, recolors them for the active modes.
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int schemeColor)
    {
        // -1 means no primary color is known, so the background of the control bar is left alone.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
            if (ml != null) {
                ml.setBackgroundColor(toolbarColor);
            }

        }

        // schemeColor passes straight through. A -1 here makes applyThemeColors resolve the colors
        // from the toolbar theme.
        applyThemeColors(schemeColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar as an icon; otherwise it is removed from
        // the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only here. A spinner requested earlier through
        // progressRefreshing is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRefreshing) {
                showRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false /* no search menu item */);
    }


    /**
     * Repeat changes need a playlist. Stop and share are handled whether or not a service is
     * bound. The shuffle cases leave handled false, so after the mode is applied the call also
     * reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_on: {

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";

                // For an active track, the text combines the now-playing title and the item's
                // shareable URI. Without a service track, the local current item is described
                // instead, and the app name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {

                // The position is saved first, so refreshPlaylistAdapter scrolls back to the same
                // row when the expanded list arrives.
                saveListPosition();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a line for sharing from the title, artist, album and year, plus the URI when it can
     * be shared, and wraps it in the listening_to string. For example, title T, artist A, no album
     * and year Y gives "T (A, Y)". Without a title, the URI alone is used.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null) {

            String title = item.title;

            boolean titleValid = (title != null) && (title.length() > 0);

            if (titleValid) {
                boolean havePerformer = (item.artist != null) && (item.artist.length() > 0);
                boolean haveAlbum     = (item.album != null) && (item.album.length() > 0);
                boolean haveYear      = (item.year != null) && (item.year.length() > 0);

                boolean haveExtras = havePerformer || haveAlbum || haveYear;

                // Extras are joined with commas in the order artist, album, year, and empty fields
                // are skipped, so a title with only an album and a year gives "T (Album, Y)".
                if (haveExtras) {
                    title += " (";
                    if (havePerformer) {
                        title += item.artist;
                        if (haveAlbum) {
                            title += ", " + item.album;
                        }
                        if (haveYear) {
                            title += ", " + item.year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += item.album;
                            if (haveYear) {
                                title += ", " + item.year;
                            }
                        } else if (haveYear) {
                            title += item.year;
                        }
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                // Without a title, the URI alone is used when it is not empty. Otherwise the text
                // stays empty before wrapping.
                String url = item.uri;

                boolean urlValid = (url != null) && (url.length() > 0);

                if (urlValid) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Every entry carries the row index as its item id and its action as the group id, which is
     * how onContextItemSelected gets both back. Invalid indexes produce no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null) { return; }

        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row resolves to an item. A null item still
                // gets the sound and share entries under a generic header.
                menu.add(GROUP_TRACK_INFO,
                    index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is shown only on phones, matching the check setRingtoneForTrack
            // makes again.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(GROUP_SET_RINGTONE,
                    index, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(GROUP_SET_NOTIFICATION,
                    index, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(GROUP_SET_ALARM,
                    index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE,
                    index, 0,
                    R.string.audio_context_menu_share);
            }

            if (item != null) {
                addPlaybackAndCacheItems(menu, index, item);
            }
        }
    }

    /**
     * Offers the play, pause, stop, restart and download groups that onContextItemSelected would
     * act on for this row.
     */
    private void addPlaybackAndCacheItems(ContextMenu menu, int index, AudioItem item)
    {
        menu.add(GROUP_RESET_AND_PLAY, index, 0, R.string.audio_context_menu_play);
        // current requires isCurrentPlaylistPlaying, which is false when audioService is null, so
        // the service calls in the next two checks only run with a bound service.
        boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index);
        if (current && audioService.isPlaying()) {
            menu.add(GROUP_PAUSE_AND_RESET, index, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(GROUP_STOP_AND_RESET, index, 0, R.string.audio_context_menu_stop);
        }
        // Without a cache service, or with no entry for this URI, the checks below read
        // CacheItem.empty().
        CacheItem cacheItem = (audioCacheService != null) && audioCacheService.hasItem(item.uri)
            ? audioCacheService.getItem(item.uri)
            : CacheItem.empty();
        // Restart is offered for the current track or for any track with a cache entry, since
        // either has progress that GROUP_RESET_PROGRESS can reset.
        if (current || (audioCacheService != null) && audioCacheService.hasItem(item.uri)) {
            menu.add(GROUP_RESET_PROGRESS, index, 0, R.string.audio_context_menu_restart);
        }
        // Download entries appear only for downloadable, non-live tracks. A pinned track offers
        // delete; a queued or downloading one offers cancel; any other offers both download and
        // download-and-play.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheItem.cached) {
                menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
            } else if ((audioCacheService != null) && ((cacheItem.state == CacheItem.CacheState.QUEUED)
                    || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))) {
                menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action. Actions that need a
     * service the activity is not bound to build an intent instead, and that intent is started
     * once after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // An item without a row position is not one of this menu's entries, so it goes to super.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {

            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        // showDialog(3) shows the progress dialog, and onPrepareDialog for id 3
                        // starts the lookup for pendingTrackItem.
                        showDialog(3); // do modal get and display of track info
                    }
                }
                break;
            }

            case GROUP_SET_RINGTONE: {
                if (!ringtoneMenuEnabled) { break; }

                // Setting a system sound first needs the write-settings grant, then the storage
                // permission. The group id is the request code for ringtone, notification and
                // alarm through the whole chain.
                if (canWriteSettings()) {
                    requestRingtonePermission(GROUP_SET_RINGTONE, position);
                } else {
                    requestWriteSettings(GROUP_SET_RINGTONE, position);
                }
                break;
            }

            case GROUP_SET_NOTIFICATION: {
                if (!notificationMenuEnabled) { break; }

                if (canWriteSettings()) {
                    requestRingtonePermission(GROUP_SET_NOTIFICATION, position);
                } else {
                    requestWriteSettings(GROUP_SET_NOTIFICATION, position);
                }
                break;
            }

            case GROUP_SET_ALARM: {
                if (!alarmMenuEnabled) { break; }

                if (canWriteSettings()) {
                    requestRingtonePermission(GROUP_SET_ALARM, position);
                } else {
                    requestWriteSettings(GROUP_SET_ALARM, position);
                }
                break;
            }

            case GROUP_SHARE: {
                if (!shareMenuEnabled) { break; }

                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {

                        String text = describeTrack(item2);

                        // A description that comes back empty is replaced with the listening_to
                        // text naming the app.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
                        }

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }

            // Prepares a play request for this row and hands it to the cache service, which gets
            // it as a PendingIntent along with the download. When the cache service is not bound,
            // the same request travels in a DOWNLOAD start intent with AUTOPLAY set.
            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {

                        // Each PendingIntent takes a fresh request code from RequestCodes.next().
                        // Android reuses a PendingIntent whose request code and intent match, and
                        // extras are not part of that match, so a shared code could deliver an
                        // earlier row's extras.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = this.playlist;
                        String title = item2.title;
                        Intent intent3 =
                            new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, this, AudioService.class);
                        intent3.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", position);
                        intent3.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent3.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // Besides the index, the play request names the playlist id and the
                        // manager's key prefix, and carries a PendingIntent for the manager's load
                        // request.
                        intent3.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio554449_PlaylistManager.getKeyPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent3.putExtra("com.aldetro.mohamedramadan.extra.TITLE", title);
                        }

                        // The play request carries the manager's load request for the saved
                        // playlist file, so the playlist can be loaded again when the request is
                        // used.
                        Intent loadIntent = Audio554449_PlaylistManager.createLoadIntent(this, "Audio554449_playlist.json");
                        intent3.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0 creates the PendingIntent without update or one-shot behavior.
                        // The fresh request code already keeps it apart from earlier ones.
                        PendingIntent returnIntent = PendingIntent.getService(this, requestCode, intent3, 0);

                        if (returnIntent != null) {

                            // A bound cache service takes the download directly. Otherwise a start
                            // intent carries the same URI and play request.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, returnIntent);

                            } else {
                                Intent downloadIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", returnIntent);

                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Without a bound cache service the download becomes a start intent, which
                        // is sent after the switch with AUTOPLAY false.
                        if (audioCacheService == null) {
                            intent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadSimple(item2.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service. Without one, this choice does nothing.
            case GROUP_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            // Both groups restart the row through playTrackAt, which replaces the service's
            // playlist and plays this index.
            case GROUP_RESET_AND_PLAY:
            case GROUP_RESET_AND_CUE: {
                playTrackAt(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause is sent only when the service holds this playlist and this row is its current
            // track, so the menu can't pause another list. startIndex and autoplay are reset
            // before the pause intent is built.
            case GROUP_PAUSE_AND_RESET: {
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                }
                break;
            }

            // Same guard as pause. The stop intent is sent only for the current track of this
            // playlist.
            case GROUP_STOP_AND_RESET: {
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                }
                break;
            }

            // For the current track, the player seeks to 0 and the cache entry's size is zeroed.
            // For any other track, only the size is zeroed, and only if the cache service is
            // bound. The list is redrawn only if something changed.
            case GROUP_RESET_PROGRESS: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {

                        // Without a bound cache service, the delete becomes a start intent sent
                        // after the switch. Otherwise the service deletes directly.
                        if (audioCacheService == null) {
                            intent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", item2.uri);
                        } else {
                            audioCacheService.delete(item2.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);

        }

        if (intent != null) {
            startService(intent);
        }

        // Every group handled above counts as consumed, even when a guard inside it did nothing.
        return true;
    }

    /**
     * Checks the submenu item that matches the current shuffle and repeat modes each time the menu
     * is shown, so the radio state follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                MenuItem togglerItem;
                togglerItem = shuffleSubmenu.findItem(itemId);
                if (togglerItem != null) {
                    togglerItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                // Modes other than ONE_TRACK and ALL_TRACKS leave the OFF item checked.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                MenuItem togglerItem;
                togglerItem = repeatSubmenu.findItem(itemId);
                if (togglerItem != null) {
                    togglerItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 when there is
     * no playlist. Previous and next go to the service when it holds this playlist, and otherwise
     * just move the local cursor and redraw. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) { return; }

        switch (view.getId()) {

            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                    // The play request resumes from the local current index, so the service starts
                    // where the list cursor is.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", index);

                    intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                // isCurrentPlaylistPlaying is false for a null service, so audioService is not
                // null in this branch.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without an attached service, advancing only moves the local cursor with
                    // reason MANUAL. Nothing plays until the user starts playback.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {

                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }

                break;
            }
        }
    }

    // hands the loaded playlist to the audio service, keeping the service's current track
    private void attachPlaylistToService(Playlist loadedPlaylist)
    {
        // With no service playlist, the loaded list is handed over directly. Otherwise the
        // service's current track is found in the loaded list, its index is set there, and the
        // service's playback state is copied before the handover.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // When the service already holds the local playlist object, its index is already
                // right and no matching is needed.
                if (!servicePlaylist.equals(playlist)) {

                    // A service busy with a different playlist keeps it. The loaded list is not
                    // attached at all.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only if the item there is the
                    // service's current item. Otherwise the loaded list is searched, first by item
                    // and then by URI. For example, index -1 with current item X at position 5 of
                    // the loaded list gives index 5.
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            index = loadedPlaylist.indexOf(serviceCurrentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1, or out of range, leaves the loaded list's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // keep the playback state of the attached service
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // After this, the service plays from the loaded list, with its current track and
            // playback state carried over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions. Neither action
     * changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.aldetro.mohamedramadan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces playlist, takes the stored
     * modes, is attached to the service and redrawn. A load that found nothing starts an
     * expansion. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean needEnqueue;
            String action = intent.getAction();

            if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // needEnqueue must be worked out before playlist is replaced, because it compares
                // the service's list with the old local one.
                needEnqueue = false;
                if (audioService != null) {
                    // The service gets the new list when it has none, or when it held the same
                    // playlist as the old local list.
                    needEnqueue = audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static slot. A null slot leaves the
                // screen unchanged.
                Playlist loadedPlaylist = Audio554449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // The adopted list is written back through the manager, so the saved file
                    // matches what is shown.
                    savePlaylist();

                    if (needEnqueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved copy exists, so the playlist is expanded from the track
                // resources.
                expandPlaylist();

            } else if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, without the save, since expandPlaylist asked the
                // manager to save after expanding. The spinner is hidden whether or not a list
                // arrived.
                needEnqueue = false;
                if (audioService != null) {
                    needEnqueue = audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio554449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (needEnqueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.aldetro.mohamedramadan.Audio554449.PlaylistManager.broadcast.ERROR".equals(action)) {

                String value = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // PlaylistStatus.valueOf throws for text that is not a status name. Only
                    // ERROR_EXPANDING changes anything, by ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }


    /**
     * Non-null from startCacheSync until onStop, including after the task has finished.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this
     * playlist. Broadcasts about other playlists are dropped before any action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");

                // The state extra must be the name of a PlaybackState constant. Enum.valueOf
                // throws for any other text, null included.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button right away and zeroes the
                    // position before any poll runs.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetCurrentTimeView();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetCurrentTimeView();

                        // After a stop, the title is blanked unless it already shows the
                        // placeholder.
                        if ((currentTitle != null) && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // updateSeekBar restarts the once-a-second polling loop and loads the duration
                    // of the new track.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeView();

                        break;
                    }

                    // While paused, the play button returns and the elapsed time starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row playback marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(time);
                    String timeString = TimeFormatter.format(time);
                    setCurrentTime(timeString);
                }
            } else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {

                    nowPlayingText = getString(R.string.no_track);

                } else {

                    // A non-empty text that arrives while the service is stopped is blanked unless
                    // the title already shows the placeholder, which keeps the same rule as the
                    // Stopped case.
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (currentTitle != null)
                            && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action)) {

                // handled via the other actions

            } else if ("com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {

                // The error message is shown in the title area. A broadcast without a message
                // leaves the title as it is.
                String nowPlayingText = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");

                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True only with a bound cache service, a non-empty key, and a file at the path the cache
     * service gives for that key.
     */
    private boolean isCachedFileAvailable(String fileKey)
    {
        return (audioCacheService != null)
            && (fileKey != null)
            && (fileKey.length() > 0)
            && new File(audioCacheService.getPath(fileKey)).exists();
    }

    /**
     * Runs on a worker thread to reconcile each row's cache entry with the files on disk and with
     * what the service is playing. It returns whether anything changed, and onPostExecute on the
     * UI thread redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio554449 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The playlist and services are read through the activity reference once, at the start
            // of the run.
            Playlist currentPlaylist = activity.playlist;

            if ((currentPlaylist == null)
                    || (activity.audioCacheService == null))
            {
                return changed;
            }

            // Connectivity is read once per run and decides whether queued entries are downloaded.
            boolean online = NetworkUtils.isConnected();

            AudioService audioService = activity.audioService;
            if (audioService != null) {

                // matchesEnqueued says whether the service is on this playlist. Without a match,
                // the current item is AudioItem.empty(), and isCurrent is only used together with
                // matchesEnqueued.
                boolean matchesEnqueued =
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                AudioItem current = matchesEnqueued
                    ? audioService.getCurrentItem()
                    : AudioItem.empty();

                int playlistSize = currentPlaylist.size();

                // isCancelled is checked on each row, so a cancel from onStop ends the scan
                // between rows.
                for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    boolean isCurrent = item.isSameAs(current);

                    if (activity.audioCacheService.hasItem(url)) {
                        // playlist item was cached

                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // A pinned entry stays pinned only while its file still exists.
                        if (cacheItem.cached) {

                            // unpin if not available

                            if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                // A pinned entry whose file is gone is unpinned, so the row no
                                // longer shows as cached.
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            // downloaded. mark pinned if referenced file is available

                            if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                // A downloaded entry with its file present becomes pinned.
                                // Otherwise its state is reset to NONE.
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }

                            // Any DOWNLOADED entry counts as a change, whether it was pinned or
                            // reset to NONE.
                            changed = true;
                        }

                        // The state is read from the snapshot fetched above. A reset to NONE made
                        // just before does not affect the checks below.
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued entries are downloaded only when the device is connected, and
                        // never for live or uncacheable items.
                        if (online && (cacheState == CacheItem.CacheState.QUEUED)) {

                            // queued. download if downloadable

                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadSimple(item.uri);
                            }

                        } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                || (cacheState == CacheItem.CacheState.STREAMING))
                                && (!matchesEnqueued || !isCurrent))
                        {
                            // A PLAYING or STREAMING mark on a row the service is not playing is
                            // stale, so it becomes STOPPED.
                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The service's current row gets a live state: STREAMING or PLAYING while
                    // playing, PAUSED while paused. A stopped service leaves the row's state as it
                    // is.
                    if (matchesEnqueued && isCurrent) {
                        CacheItem.CacheState cacheState;
                        if (audioService.isPlaying()) {
                            cacheState =
                                audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                        } else if (audioService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setItemState(url, cacheState);
                        changed = true;
                    }
                }

            } else {

                // no audio service. update state of cached items that have been downloaded

                int playlistSize = currentPlaylist.size();

                // Without an audio service, only pins are reconciled. No playback states are
                // touched and nothing is downloaded.
                for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (activity.audioCacheService.hasItem(url)) {
                        // playlist item was cached

                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        if (cacheItem.cached) {

                            // unpin if not available

                            if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                // A pinned entry whose file still exists needs nothing, and this
                                // row adds no change.
                                continue;
                            }

                            activity.audioCacheService.setItemFlag(url, false);

                        } else {

                            // Entries that are neither pinned nor DOWNLOADED are skipped.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            // downloaded. mark pinned if referenced file is available

                            if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }

                        // Reached only after an unpin, a pin or a reset, so the list needs
                        // redrawing.
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a boxed Boolean, so this cast always matches what the task
            // produced.
            Boolean changed = (Boolean) result;

            // A cancelled task, or a list that is gone, does not redraw.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflated in onCreateDialog for id 2 and filled in onPrepareDialog. The scroll position is
     * read from it when the state is saved.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. It is saved so
     * the dialog can come back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog. onCreate restores it, and showTrackInfo resets it to 0
     * for new info.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    /**
     * Filled by setTrackInfo. The artist, album and year are always set to empty there, so their
     * sections stay hidden.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;


    /**
     * Id 2 fills the info dialog from the trackInfo fields. Id 3 starts the metadata lookup each
     * time the progress dialog is shown, picking the task by track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {
                // Filled only while track info is being shown and after the view has been
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);

                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section hides its heading, divider and text together when its
                // value is empty, and shows all three when it has text.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restoring the scroll is posted so it runs after the dialog has been laid
                        // out. Scrolling earlier would be clamped against a view with no height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run()
                                    {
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Picks the lookup for pendingTrackItem. A null item posts an error. A live stream
            // either shows empty metadata for a known bad URL or starts a StreamInfoTask. An asset
            // is read from its file descriptor, and anything else is fetched remotely. Each task
            // is kept in metadataTask so it can be cancelled.
            case 3: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                    break;
                }

                if (audioItem.type.isLiveStream()) {
                    // A live stream URL equal to lastBadHtml is not fetched again. Its info is
                    // shown at once with empty metadata.
                    if (!isNewHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                        break;
                    }

                    pendingTrackItem = audioItem;

                    StreamInfoTask.LoadListener streamListener = new TrackMetadataCallback(this, audioItem);

                    StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                    // Storing the task lets the progress dialog's cancel and onDestroy stop it.
                    metadataTask = streamTask;
                    streamTask.execute(new String[] {audioItem.uri});
                    break;
                }

                pendingTrackItem = audioItem;

                TrackInfoCallback infoListener = new Audio554449TrackInfoReceiver(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask ait = new AssetInfoTask(infoListener);
                    metadataTask = ait;

                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // A non-empty folder is joined in front, so folder "audio" and URI "a.mp3"
                        // open the asset "audio/a.mp3". With no folder, the URI alone is used.
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        // getAssets().openFd throws IOException when the asset cannot be opened as
                        // a file descriptor, which leads to the fallback below.
                        ait.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        // A failure to open the asset clears the pending lookup and shows the item's
                        // own title and description, so the user is not left waiting.
                        metadataTask = null;
                        // The lookup state is cleared before the fallback is posted, so no later
                        // callback can still be tied to this item.
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio554449TrackInfoFallbackRunnable(this, audioItem));
                        }
                    }

                } else {
                    // Any other track is looked up remotely by its URI.
                    RemoteInfoTask rit =
                        new RemoteInfoTask(infoListener);
                    metadataTask = rit;

                    rit.execute(new String[] {audioItem.uri});
                }
                break;
            }
        }
    }

    /**
     * Builds the two managed dialogs. Id 2 is the info view, and closing it by OK or cancel ends
     * showingTrackInfo. Id 3 is an indeterminate progress dialog, and cancelling it stops the
     * running lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {

            case 2: {
                trackInfoView =
                    LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // The cancel only acts while a task is running. removeDialog discards
                            // the dialog, so the next showDialog(3) builds a new one and runs
                            // onPrepareDialog for a new lookup.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Fills the trackInfo fields that dialog 2 shows. With real metadata, the stream title is
     * appended to the item title and five status lines form the trackInfoShoutcast section.
     * Without it, only the item's title and description are shown.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metaData)
    {
        String description;

        // Empty metadata is recognised by identity with TrackMetadata.empty().
        if ((metaData != null) && (metaData != TrackMetadata.empty())) {
            // The platform line separator is used, so for title T and stream title S the result is
            // T, a blank line, then S.
            String br = System.getProperty("line.separator");

            if (metaData.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + metaData.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The status line reads online for any non-zero status and offline for 0. It is
            // followed by listener counts, peak, maximum and bitrate, one per line.
            description =
                getString((metaData.status != 0)
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + br +
                getString(R.string.metadata_current_listeners,
                          metaData.currentListeners,
                          metaData.uniqueListeners) + br +
                getString(R.string.metadata_peak_listeners,
                          metaData.peakListeners) + br +
                getString(R.string.metadata_max_listeners,
                          metaData.maxListeners) + br +
                getString(R.string.metadata_bitrate,
                          metaData.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }

        trackInfoShoutcast = description;

        trackInfoArtist = "";
        trackInfoAlbum  = "";
        trackInfoYear   = "";
        // The description always comes from the item, whichever branch was taken.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state right away, then posts to the main thread the steps that drop the
     * progress dialog, fill the fields and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        // The progress dialog is removed first, so the info dialog does not open
                        // behind it.
                        removeDialog(3);

                        setTrackInfo(item, metaData);

                        // New info starts at the top. Only a restore through onCreate brings back
                        // a saved scroll offset.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
        }
    }

    /**
     * Declared volatile, so a write from another thread is visible to isNewHtml. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * The running metadata lookup, or null. Progress cancel, onDestroy and showTrackInfo clear it.
     */
    TrackInfoTask metadataTask;

    /**
     * A null URL is never new. Otherwise the URL is new unless it matches lastBadHtml.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * The item whose info is being fetched. It is saved across recreation so that onCreate knows a
     * lookup was pending.
     */
    AudioItem pendingTrackItem;

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. A
     * separate listener handles a dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Coming back from the write-settings screen, the grant is checked again with canWriteSettings
     * rather than from resultCode. If it was granted, the chain goes on to the storage permission
     * with the saved action and row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                // Both saved values must be set, so a return from that screen with nothing pending
                // does nothing.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // no permission. do nothing
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handle the result of the permission request
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results)
    {
        switch(code) {
            case GROUP_SET_RINGTONE: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_SET_NOTIFICATION: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_SET_ALARM: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(code, perms, results);
                break;
            }
        }

        // The pending state is cleared after every result, granted or not, so a stale index can
        // never be used by a later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }
}
