/*
 * Shows a track list and drives playback of it through a bound audio service, while a bound cache
 * service tracks downloaded and pinned copies of the tracks. The playlist is built directly from
 * resource arrays, or loaded and expanded by a playlist manager service that reports back through
 * local broadcasts; each new list is passed to syncServicePlaylist and then refreshTrackList.
 * Taps, buttons and context-menu actions become intents sent to the audio service, and its state
 * broadcasts update the seek bar, title, play/pause buttons and rows. Both services are bound in
 * onStart and unbound in onStop. CacheSyncTask runs only once both connections are up.
 * Ringtone-type actions remember a pending request code and row so they can resume after a
 * permission dialog or the system write-settings screen.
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
 * Audio554443 activity displays a list of audio tracks and handles playback of those
 * tracks.
 */
public class Audio554443 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. It is sent as the MAX_AGE_MILLISECS extra of a
     * load request: on a fresh create with no track-info dialog, and on restart after the manager
     * reports SAVED.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Until the bind
     * completes it is null, so the playback paths check it before sending intents or reading
     * state.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceConnected = false;
    /**
     * Stops onStart and playTrack from calling bindService a second time while a bind is already
     * requested. onStop unbinds while it is set and clears it.
     */
    private boolean serviceBindRequested = false;
    /**
     * The connection callback sets up the screen in a fixed order once the service object is
     * available. It refreshes the playback UI, resumes blinking if our list is paused, and
     * reconciles the two playlists. It then runs any pending auto-play, redraws the mode
     * indicators, and tries to start the cache sync, which also needs the cache service bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;

            // Service is connected. Update UI.
            updatePlaybackUi();

            // A paused service gives no Paused broadcast on reconnect, so the blinking time
            // display is restarted here when our list is the one that is paused.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Sync our playlist with the service's playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is non-empty and the same list as ours replaces our
                // instance, so the activity and the service share one object and one current
                // index. A non-empty service list that is a different list is left untouched, so
                // another list's playback is not replaced. A null or empty one is given ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Service has the same playlist as ours, so use the service's instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and auto-play turned off whenever the activity
                        // hands the service a playlist here or in the other playback paths.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance so that row highlighting
                        // follows the service's current index.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service playlist is empty, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // autoPlayPending. Both are cleared after use so a later reconnect does not play
                // again. For example, an extra of 3 calls playTrack(3) once, and autoPlayTrack
                // becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators use the saved preference modes first, so they reflect the user's last
            // choice rather than whatever the service holds.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
            // This runs the sync only if the cache service is already bound; otherwise the cache
            // connection starts it when it arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceConnected = false;
        }
    };

    /**
     * Each blinker tick flips the current-time view between visible and invisible.
     * titleBlinkVisible starts false, so the first tick hides the time. stopTitleBlinking forces
     * the view visible again because the blinker may stop during a hidden phase.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The position is polled once per call. The runnable reposts itself every 1000 ms only while
     * the service reports playing, so pausing or stopping ends the loop on its own. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        // Update the progress slider once per second and reset timer if playing.
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * The Handler is created with the activity on the main thread. Dialog changes from track-info
     * callbacks are posted through it so they run on that thread.
     */
    private final Handler uiHandler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This is the list shown in the rows. It is swapped wholesale when a load or expand broadcast
     * arrives, and onServiceConnected can replace it with the service's instance.
     */
    private Playlist playlist;

    private int toolbarColor;

    /**
     * This is refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * statusText is recorded even when the view cannot be found, so saved state and the Stopped
     * checks still see the last text. The view is looked up lazily because onStop and playTrack
     * set trackTitleView to null.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The same lazy lookup as the title, so these setters work after onStop has dropped the cached
     * views.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * This is null until the options menu is created, and stays null when no refresh action is
     * needed. showRefreshAction then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * This is set when progress was requested before the menu existed. onCreateOptionsMenu shows
     * it then, and it is kept in saved state so the progress survives recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Only expandable playlists get a refresh menu item; when this is false, onCreateOptionsMenu
     * removes the item.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * This is the row whose details are being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog. It is saved across recreation, and a non-null value on restore counts as
     * restoring track info.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * These strings are filled by fillTrackInfo and read by onPrepareDialog for dialog 2. A null
     * or empty value hides that section. All of them are saved in instance state, so an open
     * dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This is the vertical scroll of the description area. It is captured in onSaveInstanceState
     * only while the dialog shows, reapplied after layout in onPrepareDialog, and reset to 0 for
     * each newly fetched item.
     */
    int trackInfoScrollY;

    /**
     * hasNewTrackInfo compares a live-stream uri with this value, and a match skips the stream
     * fetch. It is stored under the key "LastBad7Html", which onCreate must read back unchanged.
     */
    volatile String lastBadHtml;
    /**
     * This is true while the details dialog is meant to be visible. It is cleared by the OK and
     * cancel handlers, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * When this is true and no explicit track was requested, track 0 is played once both the
     * playlist and the service are ready. It is cleared after use.
     */
    private boolean autoPlayPending;

    /**
     * This is the last text given to the title view. Stopped handling compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * startCacheSync runs a new task only while this is null. onStop cancels the task and clears
     * the field, so each start cycle runs a fresh sync.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A thread that syncs the playlist and cache states.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * startCacheSync assigns this before execute. doInBackground reads the activity's
         * playlist, audioService and cacheService directly through it.
         */
        Audio554443 activity;

        /**
         * The method makes one pass over the rows, with an extra playback-state pass when the
         * audio service exists, and returns a Boolean. onPostExecute uses it to decide whether the
         * rows need redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Network state is read once per run, so every item is judged against the same
                // connected value.
                final boolean connected = NetworkUtils.isConnected();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // The playlist is active only when the service holds the same list. Otherwise
                    // the current item is AudioItem.empty(), and isCurrent is checked against
                    // that.
                    final boolean playlistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem
                            = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = currentPlaylist.size();
                    // isCancelled is checked on every iteration so that onStop's cancel ends a
                    // long list early.
                    for (int i = 0; ((i < count) && !isCancelled()); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            final CacheItem cacheItem;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A pinned item stays pinned only while its
                                // cached file exists; otherwise the pin flag is cleared. A
                                // downloaded but unpinned item is pinned under the same condition,
                                // otherwise reset to NONE. Either outcome counts as a change.
                                if (cacheItem.cached) {
                                    // "pinned" item is no longer downloaded
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Handle queued items
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are sent to downloadSimple only while the network
                                // check saw a connection, and only for downloadable, non-live
                                // items. A queued item while offline matches neither branch.
                                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(audioItem.uri);
                                    }
                                }
                                // Handle items that should have already been stopped
                                else if ((state == CacheItem.CacheState.PLAYING)
                                         || (state == CacheItem.CacheState.STREAMING)) {
                                    // A row left marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the current track of the service's active list.
                                    if (!playlistActive || !isCurrent) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Any item that is current track must be reflected in state
                            if (playlistActive && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service. Just sync pinned states.
                    final int count = currentPlaylist.size();
                    for (int i = 0; ((i < count) && !isCancelled()); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final CacheItem cacheItem;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // "pinned" item is no longer downloaded
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // This is always a Boolean. It is false when the playlist or cache service was
            // missing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            // The rows are redrawn only when the task was not cancelled, something changed, and
            // the list view still exists.
            if (isCancelled() || !changed || (activity.recyclerView == null)) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A receiver to receive messages from audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is dropped unless the service is holding our list, so broadcasts about
         * another playlist never touch this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore messages that are not about our playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws for an
                // unknown name, and for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE"));

                switch (state) {
                    // In Preparing, the title comes from the service, the pause button shows, and
                    // progress resets to 0:00 before the new track reports its position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        break;

                    // Paused keeps the position shown but blinks the time display until a Playing,
                    // Preparing or Stopped state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        // seekBar may have been set to null by onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();

                        // Only clear title if it isn't already the "no track" text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play state markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0, so a missing position moves the bar to the start.
                    final int seekPos = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText
                        = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped, any other
                // text is blanked unless the title already reads no_track. That matches the
                // STATE_CHANGED Stopped rule, so a late text broadcast cannot bring back a stopped
                // track's title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                // See "STATE_CHANGED" handling for explanation.
                else if ((audioService != null)
                         && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                         && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }
            else if ("com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {
                final String errorMessage
                        = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title text
        setToolbarTitle(R.string.Audio554443_activity_title);

        // If music controls are detached, inflate them at run-time
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a stub. An inflated id of -1 (View.NO_ID) lets the inflated
        // layout keep its own ids, which the later findViewById calls rely on.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Wire up music controls
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view is assumed to exist, and later code dereferences it without a null
        // check.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId starts at -1 and is resolved once. It is used for the fallback share text.
        if (appNameResId == -1) {
            appNameResId = AccentColors.getAppNameResId(this);
        }

        // Handle restored state
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was showing or a fetch was in progress. That
        // later forces a max age of 0 on the playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Get any intent action
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. refreshTrackList or onServiceConnected consumes any
            // other value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable list is requested from it, and a fixed list is
        // built at once from the resource arrays and shown. If the manager is already loading or
        // expanding, its result arrives later through PlaylistManagerReceiver. Then only the flags
        // are set, and only on a fresh create, because saved state already holds them.
        if (!Audio554443_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554443_track_types, R.array.Audio554443_track_files);
            if (playlistExpandable) {
                // We'll want to have a refresh action since the playlist can be expanded.
                needRefreshAction = true;

                // Start an async task to retrieve the playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLISECS : 0L);
            }
            else {
                // The fixed list is built from the four resource arrays with the saved shuffle and
                // repeat modes. ownerName is set to this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio554443/playlist_4";
                Playlist.PlaylistExpander resourceExpander
                        = expander.withResources(this, R.array.Audio554443_track_files, R.array.Audio554443_track_titles,
                                                 R.array.Audio554443_track_descriptions, R.array.Audio554443_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio554443_track_types, R.array.Audio554443_track_files);
                needRefreshAction = playlistExpandable;
            }

            // This covers the case where an expand started before recreation, so the spinner
            // reappears.
            if (Audio554443_PlaylistManager.isExpanding(this)) {
                // Playlist is already being expanded, so show progress indicator.
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load advertisements maybe
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // This is the display rotation (a Surface.ROTATION_* value) at creation time.
            lastRotation = display.getRotation();
        }

        // Start with the icon colors of the toolbar theme
        applyToolbarColors(-1);
    }

    /**
     * A bgColor of -1 means no background color was supplied, so the controls keep their current
     * background. The accent color is applied to the icons either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // Change the background color of the music controls
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    /**
     * -1 means the color is resolved from the toolbar theme attribute; if no theme resolves,
     * activeIconColor keeps its previous value. The inactive color equals the active one unless a
     * theme provides an inactive variant. Active tints the transport buttons and texts, and
     * inactive tints the shuffle and repeat indicators, which updateShuffleIndicator and
     * updateRepeatIndicator later recolor by mode.
     */
    private void applyToolbarColors(int defaultIconColor) {
        // Set the icon tint (active)
        if (defaultIconColor == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                final Context themedContext = ThemeUtils.createThemedContext(this, theme);
                defaultIconColor = ThemeUtils.getIconColor(themedContext);
                activeIconColor = defaultIconColor;
            }
        }
        else {
            activeIconColor = defaultIconColor;
        }

        // Set the icon tint (inactive)
        inactiveIconColor = activeIconColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final Context themedContext = ThemeUtils.createThemedContext(this, theme);
            inactiveIconColor = ThemeUtils.getInactiveIconColor(themedContext, activeIconColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * This applies only to expandable lists. An EXPANDED status re-runs the expansion and a SAVED
     * status reloads with a one-day age limit. Any other status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio554443_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    /**
     * Dialog 2 shows track details and dialog 3 shows progress while fetching them. trackInfoView
     * is kept because onPrepareDialog fills it on each display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // @formatter:off
                Dialog dialogAlert = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                // @formatter:on

                dialog = dialogAlert;
                break;

            case 3:
                ProgressDialog dialogProgress = new ProgressDialog(this);
                dialogProgress.setMessage(getString(R.string.getting_track_info));
                dialogProgress.setIndeterminate(true);
                // Cancelling interrupts the fetch and forgets the item. removeDialog(3) discards
                // the managed dialog, so a later request builds a fresh one.
                dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dialogProgress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Managed dialogs run this on every display, including automatic redisplay after recreation.
     * Case 2 fills sections from the fields, and case 3 starts a fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // If the dialog is re-prepared after OK or cancel has cleared the flag, the old
                // contents are left as they are.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                // Set the title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                      ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider and text) is shown only when its string is
                // non-empty, and is otherwise set to GONE. Artist, album and year always end up
                // hidden because fillTrackInfo clears them.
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
                }
                else {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView
                                = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // the new text; scrolling earlier would have no height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams query the stream server through StreamInfoTask. When the uri
                    // matches lastBadHtml or is null, empty metadata is passed straight to
                    // onTrackInfoReady instead.
                    if (item.type.isLiveStream()) {
                        // Live streams get their info from the stream server.
                        if (hasNewTrackInfo(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio554443TrackLoadListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else {
                            onTrackInfoReady(item, TrackMetadata.empty());
                        }
                        break;
                    }

                    gettingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio554443TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is the playlist folder and the uri joined by "/". For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3"; with a
                            // null or empty folder the uri is used alone.
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // The dialog is replaced through a post rather than from inside
                            // onPrepareDialog.
                            if (uiHandler != null) {
                                uiHandler.post(new Audio554443TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        break;
                    }

                    // Items that are neither live streams nor assets have their details fetched
                    // remotely from their uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }

                // A null item means there is nothing to fetch, so the failure runnable is posted.
                if (uiHandler != null) {
                    uiHandler.post(new Audio554443TrackInfoFailureRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept and pinned to the toolbar with the share icon while
        // shuffleMenuEnabled is true, and removed otherwise.
        if (shuffleMenuEnabled) {
            MenuItem shuffleMenu = menu.findItem(R.id.share);
            if (shuffleMenu != null) {
                shuffleMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shuffleMenu != null) {
                    shuffleMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shuffleMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured so showRefreshAction can expand it later. A progress
        // request made before the menu existed is honored now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Tweak the menu
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * The check marks are recomputed every time the menu opens. Shuffle is marked off only for
     * SEQUENTIAL. Repeat maps ONE_TRACK to single, ALL_TRACKS to all, and anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so that refreshTrackList can scroll back to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a playlist exists; otherwise they
                // fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                // Share what is being listened to.
                String shareText = "";
                // A track held by the service gives the listening_to text followed by its
                // shareable uri, separated by a space. Without a service track, the playlist's
                // current item goes through buildNowPlayingText. An empty result falls back to
                // listening_to with the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                String text = (shareText.length() == 0)
                        ? getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so after changing the mode the selection also
                // reaches super.onOptionsItemSelected.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // The superclass sees the item only when no case above handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play always hands our list to the service and starts the current index, or 0 when there
        // is no list, so it can take over from another playlist. The player type extra is 0 here,
        // as it is in onStart.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds our list, previous and next go through it. Otherwise only the
            // local current index moves and the rows redraw, and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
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

    /**
     * This reads the "listIndex" written by saveListPosition, defaulting to the top row.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * It stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * This preferences file holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.aldetro.mohamedramadan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns OFF when nothing is stored and returns null only when there are
     * no preferences. So the playlist, then the service, then OFF are consulted only in that null
     * case. The shuffle variant below follows the same rule.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();
        return (sharedPreferences != null)
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();
        return (sharedPreferences != null)
                ? Playlist.ShuffleMode.valueOf(
                        sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Update the indicator for shuffle mode.
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the base icon with the inactive tint. SHUFFLE keeps the icon and
        // uses the active tint. Any other value resets to the inactive look and returns early.
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int colorId = inactiveIconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveIconColor;
                    break;

                case SHUFFLE:
                    colorId = activeIconColor;
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the shuffle mode for the playlist being played also.
     * @param shuffleMode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the indicator for repeat mode.
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in the inactive tint. ONE_TRACK uses the repeat-one icon
        // in the active tint. ALL_TRACKS uses the plain icon in the active tint.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int colorId = inactiveIconColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = activeIconColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat mode for the playlist being played also.
     * @param repeatMode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * This is true whenever the service holds the same list as ours, whether it is playing, paused
     * or stopped. It is false while either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (Marshmallow) there is no per-app write-settings grant, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE blocks the
     * ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEventName() {
        // This always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A file is available only with a bound cache service, a non-empty name and an existing file
     * at the cache service's path. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
               && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Nothing happens until timeCurrentView has been found, because restoring visibility needs the
     * view.
     */
    private void stopTitleBlinking() {
        if ((titleBlinker != null) && (timeCurrentView != null)) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds our list. For
     * example, the service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hidePlay;
        if (playing && isCurrentPlaylistPlaying()) {
            hidePlay = true;
        }
        else {
            hidePlay = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(hidePlay ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(hidePlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * seekBar is looked up again each time because onStop clears it. With our list in the service,
     * the bar gets the track's duration, position and a seek listener. Otherwise it is disabled
     * and reset, the title reads no_track and the rows redraw.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used only when no title has been shown yet or the
                    // title still reads no_track, so an error or blank title set by broadcasts is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                        // The track title hasn't been set yet, so get it from the service.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 for the total.
                    int maxPos = audioService.getDuration();
                    if (maxPos != -1) {
                        setTotalTimeText(TimeFormatter.format(maxPos));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // This starts the once-per-second progress loop. progressUpdater keeps it
                    // going only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on our list's track. The time text still
                        // follows the thumb when the service holds another list.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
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

                updatePlayPauseButtons(audioService.isPlaying());

                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopTitleBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new list. The scroll position is
     * then restored. Auto-play runs only when the service is stopped, or paused on another list.
     * For example, autoPlayTrack 2 with the service paused on our list does not play, but it is
     * still cleared.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio554443));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // autoPlayPending stays set when it is false here, and also when the playlist or
                // service is missing, so a later call can still act on it.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hand the new playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers have set the playlist field to newPlaylist before calling, so the equals
        // check compares the service's list with the new one. A different list that is the same
        // playlist gets the service's current item located in it: first by the service's index if
        // it still points at that item, then by indexOf, then by uri. If the service holds some
        // other playlist, nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service index is 4 but its item moved to 6 in the new
                    // list, indexOf finds 6 and that becomes the current index. A missing current
                    // item leaves -1, which isValidIndex rejects.
                    if ((index == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same state as the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A freshly built list from the expander is placed in the manager with setLoadedPlaylist
     * before the EXPAND request starts. The request carries the four resource array ids, the JSON
     * file name and SAVE_AFTER_EXPANDING true. The result comes back as PLAYLIST_EXPANDED or
     * ERROR, and the spinner is shown until then.
     */
    private void expandPlaylist() {
        // Start an async task to build the playlist
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio554443_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio554443/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerName = getClass().getName();
        Audio554443_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554443_track_files);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554443_track_titles);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554443_track_descriptions);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554443_track_types);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554443_playlist.json");
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start an async task to retrieve the playlist
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.action.LOAD", null,
                                   this, Audio554443_PlaylistManager.class);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554443_playlist.json");
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The list to save is handed to the manager through setLoadedPlaylist before the SAVE request
     * starts.
     */
    private void savePlaylist() {
        // Start an async task to save the playlist
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.action.SAVE", null,
                                   this, Audio554443_PlaylistManager.class);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554443_playlist.json");
        Audio554443_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Start playing a track.
     * @param trackIndex index of selected track
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Set the service's track list to our track list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Start the service to hit play
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // We don't know the track title yet.
                trackTitleView = null;

                // If we're not connected to the service by now, then bind to it.
                if (!serviceConnected) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This is set while the activity is being kept across a configuration change and cleared again
     * in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    private boolean retainingInstance;

    /**
     * Every key written here must match what onCreate reads. The scroll offset is captured only
     * while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Each connection and receiver is created only if it is missing. onStop tears all of them down
     * and clears the flags, so every start cycle binds and registers exactly once.
     * updatePlaybackUi shows the no-track state until the audio connection completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // If we're not connected to the service by now, then bind to it.
        if (!serviceConnected && !serviceBindRequested) {
            // The bind carries the START action and player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running.
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.aldetro.mohamedramadan.audio.action.START",
                                            null, this, AudioService.class);
            startIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own pair of flags, so either binding can complete
        // first.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                        Context.BIND_AUTO_CREATE);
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
            IntentFilter filter
                    = new IntentFilter("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * A receiver to receive messages from Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded list replaces ours, keeps the saved shuffle and repeat modes, and
         * is passed to syncServicePlaylist and the rows. Whether the service was on our list is
         * computed against the old list before the swap. That value decides whether the service is
         * handed the new instance again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Set the playlist to the current track list
                // also, make sure we preserve the current-track index
                boolean servicePlaylistActive = true;
                // The service counts as active when it exists and either has no list or has the
                // same list as our old one. For example, a service playing another list is not
                // active and keeps that list.
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistActive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                final Playlist newPlaylist = Audio554443_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // A loaded list is written back through the manager. The expanded branch has
                    // no such step because the expand request already asked for a save.
                    savePlaylist();

                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that found nothing usable falls back to building the list by expansion.
                expandPlaylist();
            }
            else if ("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Set the playlist to the current track list
                // also, make sure we preserve the current-track index.
                boolean servicePlaylistActive = true;
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistActive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                final Playlist newPlaylist = Audio554443_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no list.
                hideRefreshAction();
            }
            else if ("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.
            }
            else if ("com.aldetro.mohamedramadan.Audio554443.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString
                        = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // hides the spinner, and other errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A receiver to receive messages from Set Ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.aldetro.mohamedramadan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The scroll position is saved on every pause, so a later refresh or reload can restore it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The running cache
     * sync is cancelled and cleared. Each service is unbound only if a bind was requested, since
     * unbindService throws for a connection that was never bound. The receivers are unregistered,
     * and the cached views are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio554443_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
        }

        if (serviceConnected || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A fetch still running is cancelled with interruption, and the blinker is stopped so it no
     * longer touches the time view.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With a refresh item, its action view is expanded to show progress. Without one, the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * The remembered request is always cleared, so a menu created later will not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    int appNameResId = -1;

    /**
     * A value of 0 or more is a track index to play once the list and service are ready;
     * refreshTrackList and onServiceConnected reset it to -1 after use.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * These hold the ringtone request (1, 2 or 3) and row while the user visits a permission
     * dialog or the write-settings screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The settings screen gives no reliable result code, so canWriteSettings is checked again. If
     * granted, the pending request is retried; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        checkPermissionAndSetTrack(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A receiver to receive messages from audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService cacheService;
    private AudioCacheInterface cacheCurrentItem;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * On connect, the cache service is asked to save under "audio_cache.dat" and then to
     * mergeAndDelete this activity's own "Audio554443_cache.dat", in that order. After that the
     * sync task may start.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.save("audio_cache.dat");
            cacheService.mergeAndDelete("Audio554443_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheServiceBound = false;
            cacheCurrentItem = null;
        }
    };

    /**
     * Checks the rows' cache states once both services are bound.
     */
    private void startCacheSync() {
        if (serviceConnected && cacheServiceBound && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * These flags decide which context-menu entries are offered and whether their actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shuffleMenuEnabled = true;

    @Override
    public final void onItemClick(int position) {
        // A negative position from the adapter is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, and
        // onContextItemSelected decodes both. An invalid position adds nothing, and an item
        // missing at a valid position gets a generic title and no playback entries.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_DETAILS, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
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
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        // Pause and stop are offered only for the current row of our list in the service. For
        // example, a row that is current but paused gets stop and not pause.
        boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Rows the cache service does not know use an empty CacheItem, which is neither pinned nor
        // queued.
        CacheItem cacheItem = (cacheService != null) && cacheService.hasItem(item.uri)
                ? cacheService.getItem(item.uri)
                : CacheItem.empty();
        // Restart is offered for the current row or for any row the cache service already tracks.
        if (current || ((cacheService != null) && cacheService.hasItem(item.uri))) {
            menu.add(GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_restart);
        }
        // Downloadable non-live rows get exactly one choice set: delete when pinned, cancel while
        // queued or downloading, and otherwise download-and-play plus download.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheItem.cached) {
                menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
            else if ((cacheService != null) && ((cacheItem.state == CacheItem.CacheState.QUEUED)
                     || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The group ids identify the action in onContextItemSelected and only need to be distinct.
     * GROUP_PLAY_STREAM is handled the same as GROUP_PLAY.
     */
    static final private int GROUP_RINGTONE = 1;
    static final private int GROUP_NOTIFICATION_SOUND = 2;
    static final private int GROUP_ALARM_SOUND = 3;
    static final private int GROUP_SHARE = 4;
    static final private int GROUP_TRACK_DETAILS = 6;
    static final private int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final private int GROUP_DOWNLOAD = 12;
    static final private int GROUP_CANCEL_DOWNLOAD = 13;
    static final private int GROUP_PLAY = 14;
    static final private int GROUP_PLAY_STREAM = 15;
    static final private int GROUP_PAUSE = 16;
    static final private int GROUP_STOP = 17;
    static final private int GROUP_RESET_POSITION = 18;
    static final private int GROUP_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position travels as the menu item id. A value of -1 is passed on to the
        // superclass.
        final int position = menuItem.getItemId();

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case GROUP_TRACK_DETAILS:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Show the dialog. Data will be loaded asynchronously.
                            gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm. If
                        // write-settings access is missing, the user is sent to grant it first,
                        // and onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(1, position);
                        }
                        else {
                            checkWriteSettingsAndSetTrack(1, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(2, position);
                        }
                        else {
                            checkWriteSettingsAndSetTrack(2, position);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(3, position);
                        }
                        else {
                            checkWriteSettingsAndSetTrack(3, position);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled) {
                        // Share the selected item.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareAudioItem = playlist.getItem(position);
                            if (shareAudioItem != null) {
                                String nowPlayingInfo = buildNowPlayingText(shareAudioItem);

                                if (nowPlayingInfo.length() == 0) {
                                    nowPlayingInfo
                                            = getString(R.string.listening_to,
                                                         AccentColors.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingInfo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code, so downloads started
                            // for different rows do not overwrite each other's play intent. The
                            // play intent carries the row index, playlist id, manager prefix, an
                            // optional title, and a pending intent that reloads the saved playlist
                            // JSON. The bound cache service is used directly when present;
                            // otherwise a DOWNLOAD intent starts it.
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Intent that plays the item once it has been downloaded.
                            Intent autoPlayTalkIntent
                                    = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null,
                                                 this, AudioService.class);
                            autoPlayTalkIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", position);
                            autoPlayTalkIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayTalkIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID",
                                                            currentPlaylist.id);
                            }
                            autoPlayTalkIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX",
                                                        Audio554443_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayTalkIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent
                                    = Audio554443_PlaylistManager.createLoadIntent(this, "Audio554443_playlist.json");
                            autoPlayTalkIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT",
                                                        PendingIntent.getService(this, RequestCodes.next(),
                                                                                 loadPlaylistIntent, 0));

                            PendingIntent autoPlayIntent
                                    = PendingIntent.getService(this, autoPlayRequestCode, autoPlayTalkIntent, 0);

                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent
                                            = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD",
                                                         null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT",
                                                            autoPlayIntent);

                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is started by intent with
                            // AUTOPLAY false.
                            if (cacheService == null) {
                                Intent downloadIntent
                                        = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null,
                                                     getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                            else {
                                cacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_PLAY:
                case GROUP_PLAY_STREAM:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE:
                    // Pause and stop act only on the current row of our list in the service. Other
                    // rows ignore them.
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_STOP:
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_RESET_POSITION:
                    // The current row on our list is sought to 0 and its cached size set to 0. Any
                    // other row only has its size zeroed, and only when the cache service is
                    // bound. The rows redraw only when one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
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

                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Without a bound cache service, deletion is requested through a
                            // DELETE intent for the row's uri.
                            if (cacheService == null) {
                                Intent deleteIntent
                                        = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null,
                                                     getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            }
                            else {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }

        // Any handled group reports true, even when its guards skipped the action.
        return true;
    }

    /**
     * Check for the storage permission and then set the item as a ringtone type.
     */
    private void checkPermissionAndSetTrack(int requestCode, int position) {
        pendingRequestCode = requestCode; // Used when user goes to Settings and no return code is guaranteed
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int code) {
                            switch (code) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio554443.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);

                                    // pendingTrackIndex is handled in onRequestPermissionsResult()
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // pendingTrackIndex is handled in onRequestPermissionsResult()
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setTrackAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the item as a ringtone type using the ringtone service.
     * @param position
     * @param audioType
     */
    private void setTrackAsRingtoneType(int position, int audioType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(audioType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && (audioType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", audioType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(audioType)),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Get the name of a ringtone type.
     * @param ringtoneType
     * @return
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeStringId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(ringtoneTypeStringId);
    }

    /**
     * Build the now-playing text
     * @param audioItem
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // If we have some details, add them.
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";

                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else if (!haveAlbum) {
                        if (haveYear) {
                            details += year;
                        }
                    }
                    else {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }

                    title = details + ")";
                }

                if (audioItem.hasShareableUri()) {
                    nowPlayingInfo = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                }
                else {
                    nowPlayingInfo = title;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlayingInfo = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingInfo);
    }

    /**
     * Fill the track info fields from the item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        // Metadata is compared by identity with TrackMetadata.empty(), and getStreamTitle() must
        // not be null. With metadata the title becomes "title", a blank line, then the
        // description, and the status line reads online for any nonzero status. Artist, album and
        // year are always cleared.
        String shoutcast;
        if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");

            // Use track name from metadata, if we have it.
            trackInfoTitle = (trackMetadata.getStreamTitle().length() > 0)
                             ? audioItem.title + separator + separator + trackMetadata.getStreamTitle()
                             : audioItem.title;

            // Format the shoutcast info.
            shoutcast = new StringBuilder()
                    .append(getString(trackMetadata.status != 0
                                      ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                                      trackMetadata.currentListeners, trackMetadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, trackMetadata.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself, so the description section depends
        // only on it and not on stream metadata.
        trackInfoDescription = audioItem.description;
    }

    /**
     * The task and item fields are cleared at once, so a later progress-dialog cancel finds
     * nothing to stop. The dialog swap is posted to the UI handler: the progress dialog is
     * removed, the fields are filled, the scroll is reset to the top, and dialog 2 is shown.
     */
    void onTrackInfoReady(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;

                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the shown text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * These colors stay until applyToolbarColors resolves theme or swatch colors.
     */
    private int activeIconColor = 0xDFFFFFFF; // Light is default
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * This is the request code for the system write-settings screen, matched in onActivityResult.
     * It is separate from the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A null uri, or one equal to lastBadHtml, reports no new info, and onPrepareDialog then shows
     * empty metadata.
     */
    private boolean hasNewTrackInfo(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * OK opens the system write-settings page for this package, and onActivityResult picks the
     * request up again. Cancel or the negative button drops the pending request.
     */
    private void checkWriteSettingsAndSetTrack(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int code) {
                        switch (code) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionsIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionsIntent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
                                startActivityForResult(permissionsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Callback for the result from requesting permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are loaded into the same contentAdLayout container that onCreate uses.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // A single static helper answers reachability for all instances, using the "material" key.
        return sharedActivityHelper.isReachable(this, "material");
    }

    private static ParentReachability sharedActivityHelper = new ParentReachability();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554443_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean defaultFlag = true;
}
