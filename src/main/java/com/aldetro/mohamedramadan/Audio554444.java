/*
 * Shows one audio playlist as a list and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks each row's download state. The playlist is built directly from
 * resource arrays, or, when its item types are expandable, comes from a separate playlist-manager
 * service that loads, expands and saves it and replies through local broadcasts. onStart binds
 * both services and registers the receivers; onStop saves, unbinds and unregisters them. The
 * player connection callback reconciles the activity's playlist with the one the player already
 * holds before any pending auto-play runs. Service broadcasts and a one-second progress runnable
 * keep the control panel current, while menu choices become service intents, cache calls, ringtone
 * requests behind two permission steps, or a track-info dialog fed by background tasks.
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
 * Audio activity.
 */
public class Audio554444 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //--------------------------------------------------------------------------
    //  Fields

    private static boolean manualBlink = true;

    // Parent reachability checker
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    // Shared preferences name for the shuffle and repeat modes
    private static final String PREFERENCES_NAME = "com.aldetro.mohamedramadan.AudioActivity";

    /** The playlist */
    private Playlist playlist;

    /** Identifies current data sent to or received from the player service */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used for quick display */
    private Toast toast = null;

    /** The current time label */
    private TextView currentTimeView;

    /** The total time label */
    private TextView totalTimeView;

    /** The current progress bar value */
    private SeekBar progressBar;

    /** Handler */
    private final Handler handler = new Handler();

    /** Manages bound service connection */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called in onStart, before the connection arrives, so a second
     * onStart can't bind twice. onStop unbinds only when this is set, then clears both flags.
     */
    private boolean serviceBindingRequested = false;

    /** Manages bound Audio Cache Service connection */
    private boolean cacheBound;
    /**
     * Same pairing for the cache service: set on bind, and cleared together with cacheBound in
     * onStop.
     */
    private boolean cacheBindingRequested;

    /** Audio service reference */
    private AudioService audioService;

    /** Audio cache service reference */
    private AudioCacheService audioCacheService;

    /** Local broadcast receiver for AudioService */
    private AudioServiceReceiver audioServiceReceiver;

    /** Local broadcast manager */
    private LocalBroadcastManager localBroadcastManager;

    /** Receiver for ringtone set results */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for playlist status */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Playlist cache task */
    private PlaylistCacheTask playlistCacheTask;

    private AudioCacheInterface cacheObserver;

    /** Play and pause buttons */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AccentColors. Share actions use it for the app-name
     * fallback text.
     */
    int appNameResId = -1;

    // List view
    protected RecyclerView recyclerView;

    // List layout manager
    protected LinearLayoutManager layoutManager;

    // Refresh action item
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spin has been requested but the refresh menu item doesn't exist yet.
     * onCreateOptionsMenu starts the spin once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;

    // True to have a refresh action item available
    private boolean needRefreshAction;

    // Track title TextView
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared against the no_track string to decide whether a title may be
     * replaced.
     */
    private String trackTitleText;

    // Track info view (used by dialog)
    private View trackInfoView;

    // Track info strings
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState while the
     * dialog shows, reapplied in onPrepareDialog, and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;

    // True if showing track info
    boolean showingTrackInfo;

    // AudioItem for pending getting track info, or null
    AudioItem pendingTrackInfoItem;

    // Track info (metadata) task
    TrackInfoTask trackInfoTask;

    // True to auto-play the first track when the service is bound
    private boolean autoPlayPending;

    // Track to auto-play when the service is bound (-1 for none)
    private int autoPlayTrack = -1;

    // True if playlist is expandable
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Volatile so a write made on another thread is visible on the main thread. A live stream
     * whose URI equals this value skips the StreamInfoTask and shows empty metadata. The value
     * survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Last screen rotation
    private int lastRotation = -1;

    // Toolbar color and icon colors
    private int toolbarColor;
    /**
     * Starting icon colors, used only until applyToolbarTheme, called at the end of onCreate,
     * replaces them from the toolbar theme or from the swatch.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    // Which context menu options are offered
    private boolean ringtoneAllowed = true;
    /**
     * Nothing in this class assigns these flags, so they stay true. onCreateContextMenu and
     * onContextItemSelected both check them, and shareInMenu decides whether the share item is
     * pinned in the toolbar or removed.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    // Pending permission request
    private int pendingPermissionRequest = -1;

    // Playlist position pending a ringtone set with permission
    private int pendingTrackIndex = -1;

    // True to show the blinking time text view on the next blink
    private boolean timeBlinkVisible = false;

    /**
     * Player binding. Its callbacks run on the main thread after bindService is called from
     * onStart or playTrackAt, and this is where the activity's playlist and the player's are
     * reconciled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its serviceReference can yield null, so the
            // steps below test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused player that holds this playlist makes the elapsed time blink, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingOwnPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink(Audio554444.this);
            }
            // If the player already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the player's object, so both share one current index and playback
            // state. If the player holds none or an empty one, it is given ours. A non-empty
            // different playlist is left alone, and the player keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Auto-resume is switched off here.
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object so the rows reflect the
                        // player's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play runs only once a playlist exists. A track index from the
                // AutoPlayTrack extra wins over the generic flag, which starts at row 0. Both are
                // cleared so a later reconnect doesn't restart playback. When playlist is still
                // null they stay set, and refreshPlaylistView acts on them once the playlist
                // arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators(Audio554444.this);
            // Either connection may finish first; startCacheSync launches the task only once both
            // are bound.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // This runs only when the bound service goes away unexpectedly. A normal unbindService
            // in onStop doesn't call it, so onStop resets serviceBound itself.
            serviceBound = false;
        }
    };

    /**
     * Cache-service binding, paired with cacheBindingRequested and undone in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.save("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio554444_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Same rule as the player binding: onStop clears cacheBound directly, because
            // unbinding doesn't reach this callback.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Checks the rows' cache states once both services are bound.
     */
    private void startCacheSync() {
        // Both bindings are required, since the task reads audioService and audioCacheService. The
        // null test keeps one task per session: onStop cancels and clears it, so the next
        // onStart's connections can launch a fresh one. Whichever connection callback arrives
        // second is the one that starts it.
        if (serviceBound && cacheBound && playlistCacheTask == null) {
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = this;
            playlistCacheTask.execute();
        }
    }

    /** Blinks the current time label while paused */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView may not have been looked up yet; until setCurrentTimeText finds it,
            // ticks do nothing.
            if (currentTimeView != null) {
                // Each tick shows or hides the label and then flips the flag. Starting from false,
                // the first tick hides the label, the second shows it, and so on. stopTimeBlink
                // and onStop force it visible again.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // The progress updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself every 1000 ms only while the player reports playing.
            // Once the player is paused or stopped the chain ends, and refreshPlayerUi posts it
            // again when playback resumes. A null progressBar, as after onStop, also ends it.
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the player has none, so the label reads 0:00 instead
                    // of a formatted time.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) progressBar.postDelayed(this, 1000);
                    return;
                }
            }
        }
    };

    //--------------------------------------------------------------------------
    //  Public Methods

    /**
     * Called by the Android framework when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio554444_activity_title);

        // Create music control panel
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub may be absent from the layout. When it is present, inflating it creates the
        // playback panel, and NO_ID lets the panel's root keep the ID its own layout gives it.
        // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null) playerStub.setVisibility(View.GONE);
        }

        // Set play button listeners
        if (playButton == null) {
            // Buttons are cached in fields and looked up only while still null;
            // updatePlayPauseButtons uses the same lazy lookup.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Shuffle and repeat indicator/button listeners
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // Set up list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes don't alter its own size, so the
        // many notifyDataSetChanged calls in this class don't resize the list view itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Default app name resource ID
        if (appNameResId == -1) {
            appNameResId = AccentColors.getAppNameResId(this);
        }

        // Variables that might be updated when restoring instance state
        boolean overrideShowingTrackInfo = false;

        // Restore instance saved state, if any
        if (savedInstanceState != null) {
            // The keys read here mirror those written in onSaveInstanceState. Renaming one side
            // breaks restoration without any error, because the getters then return false, null or
            // 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we were waiting for track info, we'll get it again
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) overrideShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitleText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text even when the title view isn't available yet.
            if (trackTitleText != null) setTrackTitle(trackTitleText);

            // A saved true value means a spin was still waiting for the menu item;
            // onCreateOptionsMenu picks it up.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get auto-play track value from intent, if any
        Intent parentIntent = getIntent();
        if (parentIntent != null) {
            // -1 when the extra is missing. A non-negative value is the row to play once both the
            // player and the playlist exist; see onServiceConnected and refreshPlaylistView.
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack",-1);
        }

        autoPlayPending = false;

        // When the manager is not busy with this playlist, the activity decides how to get it.
        // Expandable types go through the manager's saved copy; otherwise the playlist is built
        // right here from the four resource arrays. When the manager is already loading or
        // expanding, no new request is sent, and the PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast delivers the result. playlist stays null until then.
        if (!Audio554444_PlaylistManager.isLoadingOrExpanding(this)) {
            // If this playlist has expandable item types
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554444_track_types, R.array.Audio554444_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is normally 86,400,000 ms (one day). It becomes 0 when the track
                // info dialog was showing or info was still pending at save time, and the manager
                // receives it as MAX_AGE_MILLISECS.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !overrideShowingTrackInfo) {
                    maxAgeMillis = 1000 * 60 * 60 * 24; // 1 day
                }

                loadPlaylistFromCache(maxAgeMillis);
            }
            else {
                // A static playlist is built synchronously, with the stored shuffle and repeat
                // modes and this class's name as owner. It is shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio554444/playlist_5";

                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio554444_track_files,
                        R.array.Audio554444_track_titles,
                        R.array.Audio554444_track_descriptions,
                        R.array.Audio554444_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerName = getClass().getName();
                playlist = loaded.build();

                // Refresh list data
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554444_track_types, R.array.Audio554444_track_files);
            }

            // Only expanding, not loading, shows the refresh spin. A PLAYLIST_EXPANDED broadcast
            // or an ERROR_EXPANDING status stops it.
            if (Audio554444_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // While this screen is shown, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // Save screen rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the toolbar theme's icon color
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // When the superclass signals a delayed ad load, the ad is reloaded into the same
        // container that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }


    // Used by: playlist refresh via option menu
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // to Audio554444_playlist.json. The reply arrives as PLAYLIST_EXPANDED or ERROR and is
        // handled by PlaylistManagerReceiver. This runs from the refresh item, from
        // PLAYLIST_NOT_LOADED, and from onRestart when the status is EXPANDED.
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554444_PlaylistManager.class);

        // Hand the empty playlist to the manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio554444/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // The manager's static current playlist is the handoff slot between the two: it is set
        // here before the service starts, and the receiver reads the result back through
        // getCurrentPlaylist.
        Audio554444_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554444_track_files);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554444_track_titles);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554444_track_descriptions);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554444_track_types);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554444_playlist.json");

        // Save after expanding
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spin starts after the request is sent; if the menu item doesn't exist yet, the
        // request is remembered instead.
        startRefreshSpin();
    }

    private void refreshPlaylistView() {
        // Called once the playlist is built or replaced. The first call creates the adapter, with
        // this activity as click and context-menu listener; later calls only swap its playlist.
        if (recyclerView == null) return;

        // If we don't yet have an adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554444));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore needs to happen after the adapter is attached
        restoreListPosition();

        // Auto-play needs both the playlist and the player. Without them the pending values stay
        // set for onServiceConnected.
        if (playlist == null || audioService == null) return;

        // If a track is to be auto-played
        if (autoPlayTrack >= 0) {
            // Playback restarts only when the player is stopped, or is paused on a different
            // playlist. Example: the player is paused on this same playlist, so nothing restarts
            // and the user's paused spot is kept, but the request is still cleared.
            boolean tracksAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean restartOwnPlaylist = audioService.isStopped() || (audioService.isPaused() && !tracksAreSame);
            if (restartOwnPlaylist) playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        }

        // Otherwise, if auto-play is pending
        else if (autoPlayPending) {
            boolean tracksAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean restartOwnPlaylist = audioService.isStopped() || (audioService.isPaused() && !tracksAreSame);
            if (restartOwnPlaylist) playTrackAt(0);
            autoPlayPending = false;
        }
    }

    /**
     * Called when a playlist item is clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //--------------------------------------------------------------------------
    //  Private Methods

    // Build a string containing track information representing the specified item
    //  (e.g., title (album, artist, year))
    private String buildNowPlayingText(AudioItem trackInfo) {
        // Worked example: title Song, album empty, artist Band and year 2001 give Song (Band,
        // 2001). Adding album Live gives Song (Live, Band, 2001). With none of the three, the bare
        // title is used. A shareable item then gets a space and its URI appended. An item with no
        // title falls back to its URI alone, and a null item yields an empty string. Either way,
        // the result is passed through the listening_to format string.
        String nowPlaying = "";
        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                final String album = trackInfo.album;
                final String artist = trackInfo.artist;
                final String year = trackInfo.year;
                final boolean isAlbumPresent = album != null && album.length() > 0;
                final boolean isArtistPresent = artist != null && artist.length() > 0;
                final boolean isYearPresent = year != null && year.length() > 0;
                if (isAlbumPresent || isArtistPresent || isYearPresent) {
                    String tagged = title + " (";
                    if (isAlbumPresent) {
                        tagged += album;
                        if (isArtistPresent) tagged += ", " + artist;
                        if (isYearPresent) tagged += ", " + year;
                    }
                    else if (isArtistPresent) {
                        tagged += artist;
                        if (isYearPresent) tagged += ", " + year;
                    }
                    else if (isYearPresent) {
                        tagged += year;
                    }
                    title = tagged + ")";
                }

                // Include the URL for items that have one
                nowPlaying = trackInfo.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + trackInfo.uri : title;
            }
            else {
                String url = trackInfo.uri;
                if (url != null && url.length() > 0) nowPlaying = trackInfo.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }


    // Load playlist from cache
    private void loadPlaylistFromCache(final long maxAgeMillis) {
        Intent intent;

        // Asks the manager to load Audio554444_playlist.json, passing the maximum age allowed for
        // the saved copy. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // triggers a full expand.
        intent = new Intent("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.action.LOAD", null, this,
                Audio554444_PlaylistManager.class);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554444_playlist.json");

        // Saved playlist max age
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }


    // Fill the track info strings from the item and its stream metadata
    private static void fillTrackInfo(Audio554444 audio, AudioItem currentItem, TrackMetadata metadata) {
        String shoutcast;
        // The method is static and takes the activity explicitly; it writes the trackInfo fields
        // that onPrepareDialog(2) renders. The comparison with TrackMetadata.empty() is by
        // reference, so only null or that exact instance counts as having no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            // Example: item title Morning Show with stream title Song A gives Morning Show, two
            // line separators, then Song A. An empty stream title leaves just Morning Show.
            audio.trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? currentItem.title + newLine + newLine + metadata.getStreamTitle() : currentItem.title;
            // The status text has one value per line: online when status is non-zero and offline
            // otherwise, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each through its own format string.
            shoutcast = new StringBuilder()
                    .append(audio.getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            audio.trackInfoTitle = currentItem.title;
            shoutcast = "";
        }
        audio.trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked every time this runs, so for info filled here
        // onPrepareDialog hides those three rows. Only the title, stream status and description
        // can show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = currentItem.description;
    }

    // Display track info for the current item (obtained from metadata)
    void showTrackInfoDialog(final AudioItem currentItem, final TrackMetadata metadata) {
        // Clear the dialog data
        trackInfoTask = null;
        // Clearing the task and the pending item marks the fetch as finished, so a later save no
        // longer writes GettingTrackInfo. The dialog work is posted to handler, which was created
        // on the main thread along with the activity, so it runs there whichever thread calls this
        // method.
        pendingTrackInfoItem = null;

        // Replace the wait dialog with the track info dialog on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide the please wait dialog
                    removeDialog(3);

                    fillTrackInfo(Audio554444.this, currentItem, metadata);
                    // New info starts scrolled to the top; only a dialog restored after recreation
                    // reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // On first use, showDialog(2) builds the dialog through onCreateDialog; each
                    // showing then runs onPrepareDialog, which fills it from the fields set above.
                    showDialog(2);
                }
            });
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each menu item's ID is the row position and its group ID names the action, which is how
        // onContextItemSelected recovers both. With no playlist or an invalid position, the menu
        // stays empty.
        if (playlist==null || !playlist.isValidIndex(position)) return;
        AudioItem trackInfo = playlist.getItem(position);
        if (trackInfo != null) {
            menu.setHeaderTitle(trackInfo.title);
            menu.add(6, position,
                    0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Check for disabled options
        if (ringtoneAllowed && hasPhoneService()) {
            // The ringtone entry also requires telephony, as reported by hasPhoneService.
            menu.add(1, position,
                    0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position,
                    0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position,
                    0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position,
                    0, R.string.audio_context_menu_share);
        }
        // The playback and cache entries need the item itself.
        if (trackInfo != null) {
            addPlaybackAndCacheItems(menu, position, trackInfo);
        }
    }

    /**
     * Offers the play (14), pause (16), stop (17), restart (18) and download (11, 12, 13, 19)
     * groups that onContextItemSelected would act on for this row.
     */
    private void addPlaybackAndCacheItems(ContextMenu menu, int position, AudioItem item) {
        // current is true only when the player holds this playlist and this row is its current
        // index. When it is true, isPlayingOwnPlaylist has also confirmed that audioService is
        // non-null for the calls that follow.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        boolean current = isPlayingOwnPlaylist() && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // With no bound cache service, or no record for the URI, the item falls back to
        // CacheItem.empty(), whose cached and state fields then decide the download branch.
        CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri)
                ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        // Restart is offered for the current track, and for any track the cache service knows,
        // because restarting also resets the cached size.
        if (current || audioCacheService != null && audioCacheService.hasItem(item.uri)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // Live streams and non-downloadable items get no download entries. Otherwise one of three
        // sets appears: delete when cached; cancel while queued or downloading with the service
        // bound; otherwise both download-and-play and download.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheItem.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else if (audioCacheService != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }


    private static String getAnalyticsEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }


    // Whether the parent app is reachable
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Class names of list view parents
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the UI framework with notification that a context menu item was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get selected menu position
        final int position = item.getItemId();
        // Item IDs are the row positions set in onCreateContextMenu. -1 can't be a row, so such
        // items go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Do something based on the group assigned to the item
        final int groupId = item.getGroupId();
        // Groups 1 to 3 take two permission steps: first the system write-settings grant
        // (canWriteSystemSettings), then storage in setRingtoneWithPermission. The group number
        // travels as the request code and is mapped to ringtone type 1, 2 or 4 at the end.
        switch (groupId) {
            // Set ringtone
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            // Set notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            // Set alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Share
            case 4:
                if (shareAllowed) {
                    // The share text comes from buildNowPlayingText for the tapped row, and a
                    // zero-length result is replaced by listening_to with the app name. A missing
                    // playlist or item gives an error toast and no share sheet.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            String text = buildNowPlayingText(clickedItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item must be stored first: showDialog(3) leads to
                        // onPrepareDialog(3), which reads pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        // Show the please wait dialog
                        showDialog(3);
                    }
                }
                break;

            // Download for offline playback, then play
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // For download-then-play, the cache service receives a PendingIntent for the
                    // player's PLAY action, with autoPlay true. The two RequestCodes.next() values
                    // keep the play PendingIntent and the reload PendingIntent distinct.
                    // PendingIntents that differ only in their extras are otherwise treated as the
                    // same one.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554444_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", trackTitle);
                        }

                        // Lets the service reload the playlist when it has none
                        Intent playlistLoadIntent = Audio554444_PlaylistManager.createLoadIntent(this,
                                "Audio554444_playlist.json");
                        playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // If the cache service isn't bound, the same request goes out as a
                            // DOWNLOAD intent carrying FROM_URI, AUTOPLAY and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, /*autoDownload*/false, /*autoPlay*/true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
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

            // Download for offline playback
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same split as group 11: a direct call when the service is bound, and a
                        // DOWNLOAD intent with AUTOPLAY false when it isn't.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; with none bound, the tap does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // player holds; otherwise nothing is sent. The action strings come from the
                // service instance itself.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart
            case 18:
                // Restart on the current track seeks to 0 and zeroes the cached size. On any other
                // row it only zeroes the cached size, and only when the cache service is bound.
                // The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean tracksAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (tracksAreSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    // redraw the list
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete the saved item
            case 19:
                // Deletion goes straight to the bound cache service, or as a DELETE intent when
                // the service isn't bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            // call superclass method if we didn't match one of our menu group IDs
            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as handled, even when its guards let nothing
        // happen.
        return true;
    }

    // Create dialogs that will be shown on "showDialog" calls
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 is the please-wait spinner. The
        // framework calls this once per ID and keeps the dialog until removeDialog is called for
        // that ID.
        switch (id) {
            // Create track info dialog
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                // Closing with OK or by cancelling clears showingTrackInfo, so
                                // onPrepareDialog stops refilling the dialog and the next save
                                // stores false.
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

            // Create spinner dialog for getting track info
            case 3:
                // Showing this spinner is what starts the fetch, because onPrepareDialog(3)
                // launches the task each time the spinner is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and drops the pending item, so the
                        // info dialog doesn't follow. removeDialog(3) makes the next request build
                        // a fresh spinner.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Hide the please wait dialog
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called by the Android framework to initialize the list options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show ONLY if share in menu is enabled
        if (shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Include the refresh action item if used
        if (needRefreshAction) {
            // refreshMenuItem is kept so startRefreshSpin and stopRefreshSpin can expand or
            // collapse its action view; a spin requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshSpin();
        }
        else {
            // With the reference null, startRefreshSpin only records a request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, /*includeToolbar*/false);
    }

    /**
     * Called by the Android framework when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel track info task if running
        if (trackInfoTask != null) {
            // Any track-info fetch is cancelled, and the pending item and player reference are
            // dropped, before the superclass tears down.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Clear service reference
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called by the Android framework when an options menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text prefers the player: its now-playing text, unless that is empty or
                // equals the no_track string, plus the current item's URI when it is shareable.
                // With no player track, the playlist's current item goes through
                // buildNowPlayingText. If neither gives any text, listening_to is filled with the
                // app name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can restore it after
                // the expanded playlist replaces the adapter's data.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass also receives them
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // From the menu, repeat changes require a playlist; the repeat indicator button
                // changes the mode without one.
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

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Stop reports the item as handled even when no player is bound.
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so restoreListPosition can return to it when
        // the playlist view is rebuilt.
        super.onPause();

        // Save list position
        saveListPosition();

        retainingInstance = false;
    }


    /**
     * Called by the UI framework when a dialog is about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including when the framework restores one
        // after recreation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Do nothing if dialog is no longer showing
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView == null) {
                    return;
                }

                    // Each optional section below has a heading, a divider line and a text view.
                    // All three are shown when that section's string is non-empty and set to GONE
                    // otherwise, so no empty sections remain. The title row is always shown, with
                    // track_has_no_title as its fallback.
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView!=null) {
                        textView.setText(trackInfoTitle!=null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist line
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView!=null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView!=null) artistLineView.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView!=null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView!=null) artistLineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }

                    // Album line
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView!=null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView!=null) albumLineView.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView!=null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView!=null) albumLineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }

                    // Year line
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView!=null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView!=null) yearLineView.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView!=null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView!=null) yearLineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }

                    // Shoutcast line
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView!=null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView!=null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView!=null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView!=null) shoutcastLineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }

                    // Description line
                    View descriptionLineHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLineHeadingView!=null) descriptionLineHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView!=null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Re-set scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new description text; an immediate scrollTo would act on the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionLineHeadingView!=null) descriptionLineHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView!=null) descriptionLineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }

                break;

            // Start getting the track info
            case 3:
                // Fetch order: live streams query the server unless their URI matches lastBadHtml;
                // packaged assets are read through an asset file descriptor; any other item is
                // fetched by URI with RemoteInfoTask. Each task gets a listener that holds this
                // activity and the item.
                final AudioItem currentItem0 = pendingTrackInfoItem;
                if (currentItem0 != null) {

                    // Live streams: ask the server for track info
                    if (currentItem0.type.isLiveStream()) {
                        // A null URI also fails this test, so such a stream goes straight to the
                        // dialog with empty metadata.
                        if (isDifferentFromLastHtml(currentItem0.uri)) {
                            pendingTrackInfoItem = currentItem0;
                            StreamInfoTask.LoadListener streamListener = new TrackInfoLoadListener(this, currentItem0);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            // trackInfoTask is kept so the spinner's cancel listener and onDestroy
                            // can cancel it.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{currentItem0.uri});
                            return;
                        }
                        showTrackInfoDialog(currentItem0, TrackMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = currentItem0;
                    TrackInfoCallback fileListener = new TrackInfoCallbackImpl(this, currentItem0);

                    // Asset files are read through an asset task
                    if (currentItem0.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = currentItem0.uri;

                            // If playlist is sub-foldered, then add the sub-folder to the asset name
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and file "a.mp3" give "sounds/a.mp3". A
                            // null or empty folder, or a null playlist, uses the file name alone.
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + fileName : fileName;

                            // AssetManager.openFd throws for assets stored compressed in the
                            // package. That case ends in the catch below, which replaces the wait
                            // dialog with the item's title and description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e) {
                            // The fields are cleared before posting, so a state save made in
                            // between doesn't record a fetch that has already failed.
                            e.printStackTrace();

                            // Clear data
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, currentItem0));
                            }
                            return;
                        }
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{currentItem0.uri});
                    return;
                }

                // Reached when the spinner is shown with no pending item; TrackInfoErrorRunnable
                // deals with that case on the main thread.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Called by the Android framework to ready and show the list options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle menu item
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // The submenu entry that matches the current mode is checked. Modes are read from
        // preferences first, so the checks match what setShuffleMode and setRepeatMode stored.
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode modeValue = getShuffleMode();
                int selectedItemId = modeValue == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = submenu.findItem(selectedItemId);
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }

        // Set repeat menu item
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode modeValue = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                // A repeat mode that matches none of the cases leaves repeat_mode_off checked.
                switch (modeValue) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = submenu.findItem(selectedItemId);
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called by the Android framework when the activity is re-started after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. Status EXPANDED triggers a fresh
        // expand, and SAVED reloads the saved file with a one-day (86,400,000 ms) maximum age; any
        // other status leaves the current playlist as it is.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio554444_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(1000 * 60 * 60 * 24); // 1 day
            }
        }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called by the UI framework when it asks an activity for its instance data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back. GettingTrackInfo is written only
        // while a fetch is pending, and its presence on restore forces a maximum age of 0 for the
        // playlist load.
        super.onSaveInstanceState(outState);

        // Save the "getting track info" state
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView!=null) {
            // The scroll offset is captured only while the info dialog is open; otherwise the last
            // stored value is saved as is.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // Save the action item settings
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the playlist expandable status
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the track title text
        outState.putString("StatusText", trackTitleText);
    }

    /**
     * Called by the UI framework when the activity is made visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service
        if (!serviceBound && !serviceBindingRequested) {
            // The flag is set before bindService, so repeated starts don't stack bindings; the
            // connection callback sets serviceBound later.
            serviceBindingRequested = true;
            Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindingRequested) {
            cacheBindingRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio service broadcasts
        if (audioServiceReceiver ==null) {
            // Receivers go through the local broadcast manager, so they receive only broadcasts
            // sent inside this app's process. Each one is created once per start and removed in
            // onStop, and the null checks make a repeated onStart harmless.
            IntentFilter intentFilter = new IntentFilter("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.aldetro.mohamedramadan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update player views
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        // Teardown order: save the expandable playlist unless the manager is already saving or
        // expanding, cancel the cache task before unbinding the cache service it reads, then
        // unbind both services and unregister every receiver that onStart registered.
        super.onStop();

        // Save the playlist to be ready for the next session
        if (playlistExpandable && !Audio554444_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop caching items
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (cacheBindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingRequested = false;
        }

        // Unbind the service
        if (serviceBindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }

        // Unregister receivers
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

        // Reset view references
        trackTitleView = null;
        // Dropping these view references makes setTrackTitle and refreshPlayerUi look the views up
        // again, and a null progressBar ends the progress runnable's loop.
        progressBar = null;

        // Stop blinking; onServiceConnected starts it again after the next onStart
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshSpin();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554444_activity_title);
    }

    /**
     * Set the activity layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If the grant is now present, the saved group and row
            // move on to the storage-permission step; otherwise both pending values are cleared.
            // The result code isn't consulted, because the grant itself is checked again.
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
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

    @Override
    public void onClick(View view) {
        // Views are told apart by ID; the shuffle and repeat indicators are handled here too, as
        // buttons.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the player and starts at the playlist's current
                // index, or at 0 when there is no playlist. Pause and stop below send the player's
                // own action strings.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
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
            // Previous and next reach the player only when it holds this playlist. Otherwise only
            // the local selection moves and the list is redrawn, with no sound; with no playlist
            // at all, an error toast appears.
            if (isPlayingOwnPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingOwnPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the toast confirms
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle off -> one track -> all tracks -> off
            switch (getRepeatMode()) {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context-menu groups from setRingtoneWithPermission.
        // pendingTrackIndex holds the playlist position here. Both pending values are cleared
        // afterwards, whether or not permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Group 3 (alarm) becomes ringtone type 4, the same mapping that
                    // setRingtoneWithPermission uses.
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int iconColor) {
        // An rgb of -1 means no swatch color, so the panel background is left alone. Icon colors
        // are still applied, falling back to the toolbar theme when iconColor is also -1.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    //--------------------------------------------------------------------------
    //  Player helpers

    private static boolean cachedFileExists(Audio554444 audio, String path) {
        // False when no cache service is bound or the name is null or empty. Otherwise the cache
        // service maps the stored file name to a path, and whether that file exists on disk
        // decides the result.
        return audio.audioCacheService != null && path != null && path.length() > 0
                && new File(audio.audioCacheService.getPath(path)).exists();
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // True only for a non-null URI other than lastBadHtml; while lastBadHtml is null, every
        // non-null URI counts as different.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    // Hand the playlist to the service, keeping the service's current track
    private static void syncServicePlaylist(Audio554444 audio, Playlist playlist) {
        // Hands a freshly loaded or expanded playlist to the player while keeping the player's
        // current track. If the player holds a different playlist, it returns without touching the
        // player. Otherwise the current index is taken from the player's playlist, or looked up in
        // the new playlist, by item and then by URI, when that index is -1 or no longer matches
        // the player's current item.
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Example: the player's playlist reports index 3 and its item there is the
                // player's current item, so 3 is applied to the new list. If the player's playlist
                // instead reports -1 while the player is on item X, the new list is searched and
                // X's position there, say 5, becomes current. An index that is -1 or out of range
                // leaves the new list's index unchanged.
                if (!servicePlaylist.equals(audio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player's playback state is copied even when the two lists are equal, so the
                // new playlist carries that state.
                playlist.playbackState = audio.audioService.getPlaybackState();
            }
            // Reached both after syncing and when the player had no playlist yet; either way the
            // player gets the new list, with startIndex reset to 0.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startIndex = 0;
        }
    }

    private static void resetProgress(Audio554444 audio) {
        // The seek bar is looked up again if onStop cleared it, then it and the elapsed label are
        // zeroed.
        if (audio.progressBar == null) {
            audio.progressBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.progressBar != null) {
            audio.progressBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    private static void startTimeBlink(Audio554444 audio) {
        if (audio.timeBlinker != null) {
            audio.timeBlinker.start();
        }
    }

    private static void updateModeIndicators(Audio554444 audio) {
        // The indicators take their modes from getShuffleMode and getRepeatMode, which read the
        // stored preferences first.
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    private void setRingtoneWithPermission(int requestCode, int position) {
        // Called once system write-settings are allowed. The group and row are stored first
        // because a permission result arrives later in onRequestPermissionsResult, which reads
        // them; the group also serves as the request code. When the storage permission is already
        // held, the ringtone is set at once and the pending values are cleared.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains it first. Its positive button makes the
            // request with the stored group; the other button or a cancel clears the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio554444.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                    return;
                                }
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Group to type: 1 is ringtone, 2 is notification, and 3 becomes 4 for alarm.
        // getRingtoneTypeName would throw for 3.
        switch (requestCode) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stores the group and row, then explains why access to system settings is needed. The
        // positive button opens the system screen for this app's package with request code 50,
        // which onActivityResult checks; the other button or a cancel drops the pending request.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it has to tell them apart by which, as the callers
        // do by testing for BUTTON_POSITIVE.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Type is 1 (ringtone), 2 (notification sound) or 4 (alarm sound)
    private void setRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and telephony for type 1. Each failure shows its own toast. When all pass, the
        // item, the playlist folder and the type go to SetRingtoneService; SetRingtoneReceiver is
        // registered for its RINGTONE_SET and ERROR actions.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        // Accepts exactly 1, 2 and 4. For example, 3 throws IllegalArgumentException, which is why
        // callers convert group 3 to type 4 first.
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the shuffle icon and tints it with the inactive color; SHUFFLE keeps
        // the current drawable and tints it with the active color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Updates the local playlist, then the player's copy, then the indicator, then the
        // PLAYLIST_MODE preference that getShuffleMode reads first. Turning shuffle on reshuffles
        // the local list each time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            // The player's list is reshuffled only when there is no local playlist or hasSameOrder
            // reports that the orders differ. When both references point at the same object, as
            // after the adoption in onServiceConnected, the local shuffle above has already
            // reordered it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before it returns, so the next getShuffleMode call sees the new
                // name.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon in the inactive color. ONE_TRACK switches to the
        // repeat-one icon and ALL_TRACKS to the plain icon, both ending with the active tint.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the player's repeat mode is set through the service rather than on its
        // playlist object. The mode name is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // player holds this playlist, so playback of another playlist still shows play here.
        boolean showPause = playing && isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick successive messages replace the text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Apply the icon color (-1 to take it from the toolbar theme)
    private void applyToolbarTheme(int iconColor) {
        // With -1 the active color comes from the toolbar theme, and when the theme attribute
        // resolves to 0 the previous active color is kept. The inactive color starts equal to the
        // active one and is then derived from it through the theme.
        if (iconColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeResId));
                activeIconColor = iconColor;
            }
        } else {
            activeIconColor = iconColor;
        }
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, themeResId), activeIconColor);
        }
        // Play, pause, previous, next and the title and time texts take the active color. Shuffle
        // and repeat start inactive until updateModeIndicators tints them for their modes.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeIconColor);
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily, like the other labels; when the view is missing, the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        // The local playlist's current index moves first, even if playback can't start. Playback
        // needs both an adapter item at the row and a player reference.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // take the player's now-playing text.
            trackTitleView = null;
            // If the binding has dropped while audioService is still held, the play intent is
            // reused to bind again, and onServiceConnected then refreshes the panel.
            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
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

    private void setTrackTitle(String text) {
        trackTitleText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private SharedPreferences getModePreferences() {
        // Mode 0 is Context.MODE_PRIVATE. Shuffle and repeat share this one preferences file.
        return getSharedPreferences(PREFERENCES_NAME, 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. Because loadRepeatMode defaults to OFF when nothing is
        // stored, the playlist and player fallbacks apply only when the preferences object is
        // null.
        Playlist.RepeatMode mode = loadRepeatMode();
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
        // Same order of sources as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws for a name that isn't a RepeatMode constant. The setters store only
        // mode.name(), so stored values read back cleanly.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Uses activity-private preferences, with row 0 when nothing was saved. Scrolling needs
        // the layout manager, and refreshPlaylistView calls this only after the adapter is
        // attached.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and -1, meaning no row is fully visible,
            // becomes 0. The playlist's playback state name and current index are written as well.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    // True if the service is playing this activity's playlist
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 there is no such grant, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpin() {
        // refreshAnimating ends up true only when the item was missing, meaning the spin should
        // start once it exists; when the spin actually starts, the flag is false. Example: called
        // from onCreate before the menu exists, it stores true, and onCreateOptionsMenu then
        // starts the spin.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    private void stopRefreshSpin() {
        // Also clears a waiting request, so a later menu creation won't start a spin.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void refreshPlayerUi() {
        // Rebuilds the panel from the player. For this playlist with a track loaded, the seek
        // bar's maximum becomes the duration, the position, labels and title come from the player,
        // and the one-second updater starts if it is playing. Otherwise the bar is disabled, both
        // times read 0:00, the title shows no_track, blinking stops and the list is redrawn.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingOwnPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, nothing has been set, or
                    // it shows no_track. An error message set by a broadcast therefore survives a
                    // refresh.
                    if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String positionText;
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only drags by the user seek the player,
                // and only when it holds this playlist; the label follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOwnPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // Puts the current playlist in the manager's shared slot, then asks it to save to
        // Audio554444_playlist.json. The PLAYLIST_SAVED action is registered, but the receiver
        // takes no action on it.
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.action.SAVE", null, this,
                Audio554444_PlaylistManager.class);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554444_playlist.json");
        Audio554444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink() {
        // Needs the label to exist; when it doesn't, nothing is stopped here.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //--------------------------------------------------------------------------
    //  Receivers and tasks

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
     * Handles the manager's broadcasts on the main thread. LOADED and EXPANDED both adopt the
     * manager's current playlist, reapply the stored modes, sync the player and redraw the list.
     * NOT_LOADED falls back to a full expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when a player is bound and holds either no
                // playlist or this same one. The null test also guards the audioService calls made
                // under updateService when no player is bound.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554444_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio554444.this, playlist);
                    refreshPlaylistView();
                    updateModeIndicators(Audio554444.this);
                    // A loaded playlist is saved straight back. The expanded branch skips this
                    // step because expandPlaylist already asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // The elapsed time blinks again if the player is paused on this playlist.
                    if (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink(Audio554444.this);
                    }
                }
                return;
            }
            if ("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio554444_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio554444.this, playlist);
                    refreshPlaylistView();
                    updateModeIndicators(Audio554444.this);
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spin stops even when the manager returned no playlist.
                stopRefreshSpin();
                return;
            }
            // Of the remaining actions, only ERROR reads the STATUS extra. ERROR_EXPANDING ends
            // the spin and other statuses are ignored. valueOf throws for a status name that isn't
            // a PlaylistStatus constant.
            if (!"com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.aldetro.mohamedramadan.Audio554444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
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
     * Every player broadcast is ignored unless the player holds this playlist, so another playlist
     * playing elsewhere never changes this panel.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOwnPlaylist()) {
                return;
            }
            if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");
                // The STATE extra must be present and name an AudioService.PlaybackState. A null
                // value or an unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause at once and zeroes the progress while the title takes
                    // the new now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped blanks the title only when it shows a real track; a no_track
                        // title is left in place.
                        resetProgress(Audio554444.this);
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the whole panel, which also restarts the one-second
                        // progress updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink.
                        updatePlayPauseButtons(false);
                        startTimeBlink(Audio554444.this);
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek reports move the bar and the label directly; with no bar, as after onStop,
                // they are dropped.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                return;
            }
            if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the player is
                // stopped and the title already shows a track, matching the Stopped branch above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches the message step; TRACK_CHANGED is received but changes nothing
            // here. The error message replaces the title.
            if (!"com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * activity must be set before execute, as startCacheSync does. doInBackground reads the
         * activity's playlist and services on a background thread, and cancel(true) from onStop
         * ends the loops through isCancelled.
         */
        Audio554444 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; without them the result is false
            // and nothing is redrawn.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run, not once per row.
                boolean storageAvailable = isExternalStorageMounted();
                boolean online = NetworkUtils.isConnected();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // With a player bound, every row is reconciled. currentItem is the player's
                    // item only when it holds this playlist; otherwise AudioItem.empty() is used
                    // in the comparison.
                    boolean ownPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = ownPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is cleared when its file is gone or storage is
                                // unmounted. Example: a downloaded file deleted from storage still
                                // shows cached true, so the flag is cleared here and the row
                                // redraws.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && cachedFileExists(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the CacheItem fetched before the updates above.
                                // Queued rows start downloading when the device is online. A
                                // PLAYING or STREAMING row that is no longer the player's current
                                // track on this playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!ownPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the player plays and
                            // PAUSED while it is paused. When the player is stopped, continue
                            // leaves the row's state unchanged.
                            if (ownPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run: no queue handling and no
                    // playback states.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or a missing list view skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
