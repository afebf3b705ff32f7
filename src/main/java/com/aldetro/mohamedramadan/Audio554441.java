/*
 * Shows one audio playlist as a scrolling list with a control bar, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when those arrays make it expandable, loaded or expanded by the
 * Audio554441_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the view and the player.
 * AudioServiceReceiver keeps the seek bar, time texts, title and play/pause buttons in step with
 * playback broadcasts. Once both services are bound, a background CacheSyncTask reconciles each
 * row's cache entry with files on disk and the current player state. Row context menus lead to
 * track info dialogs, sharing, downloads and a permission flow for setting a track as a system
 * sound. Bindings and receivers are created in onStart and released in onStop, so every
 * service-dependent path checks for a null service.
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
import android.graphics.Color;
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
 * Listens on three fronts: the playlist adapter reports row taps through onItemClick and builds
 * row menus through onCreateContextMenu, and the control bar buttons report presses through
 * onClick.
 */
public class Audio554441 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Dialog ids for the managed-dialog callbacks: DIALOG_GET_TRACK_INFO is the progress dialog
     * whose preparation starts the info fetch, and DIALOG_TRACK_INFO is the result dialog that the
     * fetch callbacks open through showTrackInfoDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Request codes for setting a track as a system sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes go both to ActivityCompat.requestPermissions and into pendingRequestCode, so
     * onRequestPermissionsResult and onActivityResult can map 1, 2 and 3 back to the ringtone,
     * notification and alarm sound types.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Result code for the system write-settings screen; it is distinct from 1 to 3, so
     * onActivityResult can tell a return from that screen apart from the sound requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog views
    private View trackInfoView;

    /**
     * White means "not chosen yet" until onCreate sets the app name's string resource.
     */
    int appNameResId = Color.WHITE;
    /**
     * Set only in onToolbarSwatchReady, and only to a colour other than opaque white; it then
     * becomes the control bar background.
     */
    private int toolbarColor;

    /**
     * The sound type and row chosen from a context menu, kept across the confirm dialog, the
     * permission prompt and the settings screen. -1 means no request is pending; every path that
     * ends or abandons a request resets both together.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index paired with pendingRequestCode; startSetRingtoneService reads it back after the
     * permission result, so it must be set before any prompt is shown.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart from the podcast preferences; the bind and play intents in this class
     * still pass 0 as their player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Track info
    int trackInfoScrollY;
    /**
     * The track info fields fill the rows of DIALOG_TRACK_INFO. They are written by
     * showTrackInfoDialog and saved and restored through the instance state bundle, so an open
     * dialog shows the same text after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is wanted or running. It is saved under
     * "GettingTrackInfo", and its presence on restore makes onCreate treat the details as still
     * being fetched.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, kept so it can be cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream URL by hasNewHtml; when they are equal, the stream info fetch is
     * skipped and an empty result is shown instead. Being volatile, a write from another thread is
     * seen by the next read here.
     */
    volatile String lastBadHtml;

    /**
     * One toast is created lazily and reused by showToast, so quick repeated messages replace the
     * shown text rather than queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Shared starting value for the five menu switches below; with it true, every share and sound
     * option is offered.
     */
    private static boolean defaultEnabled = true;

    /**
     * Tints for the control bar icons. applyThemeColors recomputes both; the shuffle and repeat
     * indicators use inactiveTint when their mode is off and activeTint when it is on.
     */
    private int activeTint = 0xdfffffff; // Color.WHITE - 0x20000000;
    private int inactiveTint = 0xdfffffff; // Color.WHITE - 0x20000000;

    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag both decides whether its context menu entry is added and is checked again when the
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;

    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand. It decides whether a refresh action exists, whether onStop saves the playlist and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate, and read by onServiceConnected and refreshPlaylistView, which play row
     * 0 when it is set and then clear it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Raised when the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Current phase of the paused-time blink; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from background fetch
     * callbacks run where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row to play as soon as both a playlist and the player are available, taken from the
     * "AutoPlayTrack" intent extra. -1 means none; it is cleared once used so a later reconnection
     * does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the result dialog is meant to be visible; saved across rotation and cleared by
     * the dialog's OK button or a cancel.
     */
    boolean showingTrackInfo;

    /**
     * Progress can be requested before the options menu exists. startRefreshProgress then only
     * sets startProgressWhenReady, and onCreateOptionsMenu starts the animation once
     * refreshMenuItem is known; needRefreshAction decides whether the refresh item stays in the
     * menu.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Obtained in onCreate so onStart can register the three receivers below on it and onStop can
     * unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Static, so one reachability object is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Mirror of the text last put in the track title view. It is compared with the no_track string
     * to decide whether later updates may overwrite or blank the title, and it is saved across
     * rotation.
     */
    private String statusText;
    private Playlist playlist;

    // Player controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily and cached; onStop nulls trackTitleView and seekBar
     * so they are found again on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in cacheConnection; cacheBound and cacheBinding follow the same bind and
     * unbind rules as the player fields.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    private AudioCacheInterface cacheServiceHandle;
    /**
     * At most one sync task exists per start: startCacheSync only creates one while this is null,
     * and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the playlist rows with the cache service off the UI thread. doInBackground walks
     * every row and fixes cache flags and states against files on disk and the player's current
     * item, returning whether anything changed; onPostExecute then redraws the list on the UI
     * thread if needed.
     */
    class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the task reaches the playlist and both services
         * through it.
         */
        Audio554441 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Raised by any cache update below; it decides whether onPostExecute redraws the rows.
            boolean changed = false;

            // The playlist reference is read once, so this pass keeps walking the same list even
            // if the activity swaps in a new playlist meanwhile.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is sampled once; every item in this pass is judged against the
                // same online value.
                boolean isOnline = NetworkUtils.isConnected();
                // With no player, the else branch below only checks files; no queued download is
                // resumed and no playback state is written.
                AudioService audioService = activity.audioService;
                int size;

                if (audioService != null) {
                    // Outside the service's playlist, the current item is an empty placeholder,
                    // and because isCurrentPlaylist is false, every streaming or playing row of
                    // this list is stopped below.
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    size = currentPlaylist.size();
                    // isCancelled is checked on every row, so the cancel from onStop ends a long
                    // pass early, and onPostExecute is then not called.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only rows the cache already knows are reconciled here; the current
                            // row may still get a playback state written further down even if the
                            // cache has no entry for it.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // An entry flagged to keep loses the flag when its path is empty
                                // or when the file no longer exists.
                                if (cacheItem.cached) {
                                    // Clear the flag when the cached file is not available
                                    if (!(activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists())) {
                                        // The cache still lists the row as kept, but its file name
                                        // is null or empty or the file is gone, so the flag is
                                        // dropped.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row that is not yet flagged is checked the same
                                    // way: with no usable file its state goes back to NONE,
                                    // otherwise it is flagged as kept. Both outcomes count as a
                                    // change, so the rows redraw.
                                    if (!(activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists())) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }

                                    changed = true;
                                }

                                // The queued and playback checks below use the state read from
                                // cacheItem here.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads are resumed only when the single network sample
                                // taken above was online, and only for downloadable items that are
                                // not live streams.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.PLAYING) {
                                    // A row still marked STREAMING or PLAYING that is not the
                                    // player's current item is marked STOPPED, so a stale
                                    // "playing" badge does not stay after playback moves on.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current item gets its live state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped player leaves the entry as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player is bound, so only the file checks run: flags for missing files are
                    // cleared and DOWNLOADED rows are flagged or reset.
                    size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // Clear the flag when the cached file is not available
                                    if (!(activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists())) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!(activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists())) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // True only if at least one cache entry was rewritten during this pass.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread. A full notifyDataSetChanged is used because any number of
            // rows may have changed; nothing is redrawn when the task was cancelled or the list
            // view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridden methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set when the restored state still holds an item whose details were being fetched; it
        // makes the load below accept a saved playlist of any age.
        boolean gettingDetails = false;
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the broadcast receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554441_activity_title);

        // Setup media controls widget
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The control bar comes from a ViewStub. With -1, which is View.NO_ID, the inflated root
        // keeps the id its own layout gives it instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons are
        // only wired here and looked up again when their tint or icon changes.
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

        // Create playlist items view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several later methods, so the
        // content layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Color.WHITE marks the field as still unset, so the app name resource is resolved only
        // once per instance.
        if (appNameResId == Color.WHITE) {
            appNameResId = AccentColors.getAppNameResId(this);
        }

        // Check if returning from a configuration change
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState; a missing key
            // yields false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we're in the middle of getting track details, re-get them again asynchronously
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending info item survives rotation, and the progress dialog that the system
            // restores prepares again, which restarts the fetch.
            if (pendingInfoItem != null) {
                gettingDetails = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the status text also puts it back on the title view, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restored so a refresh spinner that was running before rotation starts again once the
            // options menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means the launching intent asked for no row to be auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Populate list using static data from resources if the playlist is not loading/expanding
        autoPlayFirstTrack = false;

        // While the manager service is already loading or expanding, no second request is sent;
        // its broadcast will deliver the playlist.
        if (!Audio554441_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track types and track files
            // resource arrays alone.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554441_track_types, R.array.Audio554441_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept any saved playlist while track info is shown or being retrieved
                if (showingTrackInfo || gettingDetails) {
                    // A maximum age of 0 is passed to the load request in this case.
                    loadPlaylistIfStale(0);
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, a maximum age of one day for the saved
                    // playlist file.
                    loadPlaylistIfStale(24 * 60 * 60 * 1000);
                }
            } else {
                // A non-expandable list is built right away from the resource arrays, using the
                // stored shuffle and repeat modes and this class name as owner, and is shown by
                // refreshPlaylistView; no manager service is involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio554441/playlist_2";
                builder = builder.withResources(this, R.array.Audio554441_track_files, R.array.Audio554441_track_titles, R.array.Audio554441_track_descriptions, R.array.Audio554441_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist is loading or expanding
            if (savedInstanceState == null) {
                // Only on a fresh start; after rotation these flags were already restored from the
                // bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554441_track_types, R.array.Audio554441_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Make sure the refresh progress spinner continues spinning
            if (Audio554441_PlaylistManager.isExpanding(this)) {
                // Starts or defers the spinner; if the menu does not exist yet,
                // startProgressWhenReady carries the request to onCreateOptionsMenu.
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad banner at bottom of main layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        // Save rotation so we can detect when it changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Rotation saved for later comparison; it stays -1 if no display is returned.
            lastRotation = display.getRotation();
        }

        // Color.WHITE asks applyThemeColors to take the icon tint from the toolbar theme rather
        // than from a swatch.
        applyThemeColors(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add global options menu items
        MenuInflater menuInflater = getMenuInflater();
        // The menu resource is inflated first, and the code below removes or adjusts items that
        // this screen does not offer.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;

        // When sharing is enabled, the share item is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled) {
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Its reference is kept so
        // startRefreshProgress can animate it, and a spinner requested earlier is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) // Animate the refresh icon
            {
                startRefreshProgress();
            }
        } else {
            // Clearing the reference makes later start and stop spinner calls skip the menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Add platform-specific options menu items
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // Items that leave handled false are passed on to the base class as well.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen has no current-track jump, so the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a start-service intent carrying the service's own stop
                    // action, aimed at the service's runtime class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle changes from the menu pass a null message, so no toast is shown; handled
                // stays false, so the base class also receives the item.
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat modes are applied only when a playlist exists; otherwise the item goes to
                // the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so the replaced list can return
                // to the same row when it is redisplayed.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";

                // Share text is built from the player when it has a track: its now-playing text
                // unless empty or equal to the no_track string, then a space and the item URI if
                // it is shareable. For "Song A" and a shareable URI the text is listening_to
                // formatted with "Song A", then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // The URI is added only for items that allow sharing it, with a space
                    // separating it from any text before it.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Any case that produced no text falls back to sharing the app name in the
                // listening_to format.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
                }

                // A plain-text ACTION_SEND intent is started directly, leaving the choice of
                // target app to the system.
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text as "title (album, artist, genre)" with empty parts and their commas left
     * out, then a space and the URI when the item allows it. Example: title "Intro", artist
     * "Band", no album, genre "Rock" gives "Intro (Band, Rock)". The result is always wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String album = item.album, artist = item.artist, genre = item.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // The parentheses are added only when at least one of album, artist or genre is
                // present; a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasGenre) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;

                            if (hasGenre) {
                                text += ", " + genre;
                            }
                        } else if (hasGenre) {
                            text += genre;
                        }
                    }

                    text += ")";
                }

                // The URI follows the title text only when the item marks it as shareable.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // With no title, the URI alone is used, whatever hasShareableUri says; with
                // neither, an empty string is formatted.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class decides when delayed ad loading happens; this reloads the banner into the
        // same container used in onCreate.
        super.onDelayedAdLoad();

        // Load ad banner at bottom of main layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.load(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here must match a key read back in onCreate.
        super.onSaveInstanceState(outState);

        // If we're in the middle of getting track details, asynchronously re-get them on configuration change
        if (pendingInfoItem != null) {
            // Stored only while a fetch is pending, so a restored activity restarts the same
            // request.
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the result dialog is open and its view exists;
        // otherwise no offset is written and onCreate falls back to 0.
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
        // Saved so a spinner that had been requested before the menu existed is started again
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is handing state to its next configuration; onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        // Services and receivers are attached here and detached in onStop, so they are live only
        // while the activity is visible.
        super.onStart();

        // Get player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is bound or in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the service's start action and player type 0;
            // onServiceConnected receives the binder.
            Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBinding is set at the bind call, so onStop unbinds even if the connection has not
        // arrived yet.
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a broadcast receiver if necessary to listen for audio service status messages
        if (audioServiceReceiver == null) {
            // The action strings must match those the audio service broadcasts; the receiver is
            // registered with the local broadcast manager, so only broadcasts from inside the app
            // reach it.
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
            // Registered for the ringtone service's success and error actions.
            IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a broadcast receiver if necessary to listen for playlist manager service status
        // messages
        if (playlistManagerReceiver == null) {
            // These five actions are the manager service's replies to load, save and expand
            // requests.
            IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the player connects, this shows the idle state: seek bar disabled, zero times and
        // the no_track title.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists need refreshing on return; the manager status written in the
        // background decides between expanding again and reloading the saved file.
        if (playlistExpandable) {
            // Refresh ads
            AdLoader.refresh();

            // Check the playlist status
            PlaylistStatus status = Audio554441_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Playlist was expanded in the background, so expand it again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist unless it is less than a day old
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing is the last point that is reliably reached, so the list position and player
        // state are saved here.
        super.onPause();

        // Save the list state so we can quickly restore the playlist if pausing then resuming
        saveListState();
        // Reaching pause clears the mark set when an instance was handed over.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // onStop releases everything onStart acquired, in the reverse direction: save, cancel
        // sync, unbind both services, unregister receivers, drop cached views.
        super.onStop();

        // Save playlist if there isn't a save or refresh in progress
        if (playlistExpandable && !Audio554441_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so two writes to the same
            // file are not started.
            savePlaylist();
        }

        // Cancelling the sync task also makes its next loop check stop; the null lets
        // startCacheSync create a fresh task after the next start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when bound or still binding; both flags are then reset so onStart
        // binds again.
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

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart's null checks register a fresh
            // one next time.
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

        // These views are looked up again later, since the cached ones may not survive until the
        // next start.
        trackTitleView = null;
        seekBar = null;
        // Stops any spinner and clears startProgressWhenReady, so a stopped activity does not
        // restart the animation later on its own.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not try to show a dialog after
        // the activity is gone.
        if (infoTask != null) {
            // Cancel the track info task
            infoTask.cancel(true);
            infoTask = null;
        }

        // Cleared so no pending fetch is carried past destruction.
        pendingInfoItem = null;
        // Stops the pause blink so its runnable does not keep firing after destruction.
        blinker.stop();
        // The reference is dropped here; the binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int trackColor) {
        // 0xffffffff is opaque white, which here means no swatch colour, so the control bar keeps
        // its existing background.
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's track colour becomes the active icon tint; opaque white would instead
        // select the theme colour.
        applyThemeColors(trackColor);
    }

    /**
     * Sets activeTint and inactiveTint and applies them to every control. Color.WHITE means "take
     * the icon colour from the toolbar theme"; any other value is used as the active tint
     * directly.
     */
    private void applyThemeColors(int foregroundColor) {
        int themeResId;

        if (foregroundColor == Color.WHITE) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, themeResId);

                activeTint = ThemeUtils.getIconColor(themedContext);
            }
        } else {
            activeTint = foregroundColor;
        }

        // Without a toolbar theme attribute, the inactive tint equals the active one.
        inactiveTint = activeTint;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, themeResId);

            // The inactive tint is derived from the active tint through the themed context.
            inactiveTint = ThemeUtils.getInactiveIconColor(themedContext, activeTint);
        }

        // Update player control foreground colors
        ImageView indicator = (ImageView) findViewById(R.id.play);

        // Play, pause, prev, next, the title and both time texts use the active tint.
        if (indicator != null) {
            indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        indicator = (ImageView) findViewById(R.id.prev);

        if (indicator != null) {
            indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.next);

        if (indicator != null) {
            indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; the indicator update methods switch
        // them to the active tint when their mode is on.
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service connections for local services
    ///////////////////////////////////////////////////////////////////////////

    private AudioService audioService;
    /**
     * Handles the player binding: stores the service, shares the playlist with it, runs any
     * requested auto-play, refreshes the indicators and tries to start the cache sync.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the reference held by the local binder, so this
            // works only for the in-process service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The control bar is refreshed before the playlist hand-over below.
            updatePlayerUi();

            // A paused player that is on this playlist starts the time blink at once after
            // reconnecting.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A player with no tracks takes this activity's playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet - give it ours
                    audioService.setPlaylist(playlist);
                    // Resetting startIndex and turning auto-play off stops the hand-over itself
                    // from triggering playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // AudioService has a playlist already.  If it matches the current one,
                    // use the service's list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When both lists are the same playlist, the activity adopts the service's
                        // object, so index and state changes made by either side are seen by both
                        // and the rows show the player's position.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }

                    }
                }

                // A requested row wins over the first-track flag; both are cleared after use so a
                // later reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }

            // The indicators are refreshed now because getEffective* can fall back to the
            // service's modes.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
            // Starts the sync only if the cache service is already bound too; otherwise its own
            // connection callback starts it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache binding and prepares the cache data files before the first sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Like the player, the cache service is reached directly through the reference in its
            // local binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set up the persistent cache files
            audioCacheService.save("audio_cache.dat");
            // The names given to save and mergeAndDelete select the cache data files.
            audioCacheService.mergeAndDelete("Audio554441_cache.dat");
            // Starts the sync only if the player is already bound; otherwise the player connection
            // starts it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only marks the cache as unbound; audioCacheService keeps its reference.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Checks the rows' cache states once both services are bound.
     */
    private void startCacheSync() {
        // Whichever connection arrives second starts the sync, and the null check keeps it to one
        // task until onStop clears the field.
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Broadcast Receivers and related methods
    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for local broadcasts, so it may update views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only handle messages while the service is playing our playlist
            String action = intent.getAction();

            // Broadcasts for another playlist are ignored, since the rows and controls belong to
            // this one.
            if (isPlayingCurrentPlaylist()) {
                if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
                    // State changed
                    String value = intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");


                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // valueOf throws for a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(value)) {
                        case Preparing:
                            // Preparing shows the new title and resets progress to 0:00 before the
                            // track starts, and the pause button appears early.
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                        {
                            // updatePlayerUi sets the duration and reschedules the one-second
                            // progress updater.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            // Paused shows the play button and blinks the current time until
                            // playing resumes or stops.
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        }
                        case Stopped:
                            // The seek bar may have been nulled in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // The title is blanked unless it shows the no_track text, which stays
                            // visible.
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Clear the title text on stop unless it shows "no track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }

                            break;
                        default:
                            break;
                    }

                    // Rows show playback state, so every state change redraws the whole list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position changed - update seekbar and time text
                    int position;

                    if (seekBar != null) {
                        // Position updates are applied only once the seek bar has been found; a
                        // missing extra gives 0.
                        position = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Now playing text changed - update track title text
                    String nowPlayingText = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");

                    // An empty or missing now-playing text shows the no_track string instead of a
                    // blank title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Show no text while stopped unless the title shows "no track"
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    // Every path ends here, so statusText also records the text that is shown.
                    setTrackTitleText(nowPlayingText);
                } else if ("com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with its message; a missing message
                    // leaves the title alone.
                    String errorMessage = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Audio cache service receiver handle.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Ringtone was set
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.aldetro.mohamedramadan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Playlist manager received message
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is a reply to a request sent by loadPlaylistIfStale, expandPlaylist or
            // savePlaylist.
            String action = intent.getAction();
            PlaylistStatus status;

            // PLAYLIST_LOADED: the saved playlist is shown, given the stored modes, matched with
            // the player and written back to storage.
            if ("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded - display it
                boolean updateService = false;

                // Only update the service if it has no playlist or its playlist matches ours
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio554441.this.playlist))) {
                    // The check compares the player's list with the playlist shown before the
                    // loaded one replaces it.
                    updateService = true;
                }

                // Restore saved shuffle/repeat mode
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist;
                // The manager hands the loaded playlist over through a static slot rather than in
                // the broadcast.
                loadedPlaylist = Audio554441_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    // Restore shuffle and repeat modes
                    playlist = loadedPlaylist;
                    // The user's stored shuffle and repeat modes override whatever the saved
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The player is synchronised before the view refresh, so auto-play in
                    // refreshPlaylistView sees the updated service playlist.
                    synchronizePlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // Store the playlist in local storage
                    savePlaylist();

                    // With updateService set, the player is given the new object again and its
                    // startIndex reset.
                    if (updateService) {
                        // Give the service our playlist object to keep the lists in sync
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }

                    // Refreshes the control bar for the new object, and a paused player on this
                    // playlist starts the time blink.
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist - expand the list from resources
                expandPlaylist();
            } else if ("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded - get it and update service if necessary
                boolean updateService = false;

                // Only update the service if it has no playlist or its playlist matches ours
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // PLAYLIST_EXPANDED follows the same steps as a load but does not save again,
                    // since the expand request already asks the manager to save afterwards.
                    updateService = true;
                }

                // Restore saved shuffle/repeat mode
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist;

                // The expanded playlist arrives through the same static slot as a loaded one.
                loadedPlaylist = Audio554441_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    // Restore shuffle and repeat modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (updateService) {
                        // Give the service our playlist object to keep the lists in sync
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }
                }

                // The spinner is stopped even when no playlist came back, so it never runs
                // forever.
                stopRefreshProgress();
            } else if ("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no-op
            } else if ("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred - stop the refresh progress if expanding failed
                String statusString = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");

                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // stops the spinner.
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView.Adapter callback methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int itemIndex) {
        // Start playing the selected track
        if (itemIndex < 0) {
            // Negative indexes, such as a row with no adapter position, are ignored.
            return;
        }

        // Row taps and the context menu's play entry both go through playTrackAt.
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses its group id for the action and its item id for the row, which
        // onContextItemSelected decodes. For row 5, "set ringtone" is added as group 1, item 5.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem selectedItem = playlist.getItem(itemIndex);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6 is track info, offered only when the row has an item; without one the
                // header shows a generic title.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, or a device whose phone type cannot
            // be read.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

            if (selectedItem != null) {
                // Playback and download entries need the item's URI and type, so they are skipped
                // when the row has no item.
                addPlaybackAndCacheItems(menu, itemIndex, selectedItem);
            }
        }
    }

    /**
     * Offers the play (14), pause (16), stop (17), restart (18) and download groups (11, 12, 13,
     * 19) that onContextItemSelected would act on for this row.
     */
    private void addPlaybackAndCacheItems(ContextMenu menu, int itemIndex, AudioItem item) {
        // Play is always offered; pause, stop and restart depend on whether this row is the
        // player's current track.
        menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
        // Short-circuit evaluation ensures audioService is non-null whenever current is true,
        // which the two checks below rely on.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex);

        if (current && audioService.isPlaying()) {
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
        }

        if (current && !audioService.isStopped()) {
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
        }

        // An empty placeholder stands in when the cache is unbound or has no entry, so the
        // download checks below can read it uniformly.
        CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();

        // Restart is offered for the current row, or for any row the cache knows about.
        if (current || audioCacheService != null && audioCacheService.hasItem(item.uri)) {
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
        }

        // Download entries appear only for downloadable, non-live items. A kept file offers
        // delete; a queued or running download offers cancel; otherwise download-and-play and
        // download.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheItem.cached) {
                menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
            } else if (audioCacheService != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        // The item id carries the row index set in onCreateContextMenu; -1 marks entries that are
        // not row actions and go to the base class.
        int playlistItemIndex = menuItem.getItemId();

        if (playlistItemIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set system sounds. If settings can be written the storage
                // permission check follows at once; otherwise the user is first sent to the
                // write-settings screen.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetRingtone(REQUEST_SET_RINGTONE, playlistItemIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, playlistItemIndex);
                        }
                    }

                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, playlistItemIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, playlistItemIndex);
                        }
                    }

                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetRingtone(REQUEST_SET_ALARM_SOUND, playlistItemIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, playlistItemIndex);
                        }
                    }

                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistItemIndex);

                        if (selectedItem != null) {
                            // Storing the item before showDialog is required, because
                            // onPrepareDialog reads pendingInfoItem to start the fetch.
                            pendingInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(playlistItemIndex);

                            if (selectedItem != null) {
                                // The shared text describes the chosen row, not the track now
                                // playing.
                                String shareText = buildNowPlayingText(selectedItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AccentColors.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrackAt(playlistItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause, stop and restart act only when the player is on this playlist
                            // and this row is its current track.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 18:
                    // Counts rows whose cache entry was reset; a non-zero value triggers the
                    // redraw below.
                    int itemsChanged = 0;

                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex)) {
                                // Rewind the track and reset its cached size
                                audioService.startIndex = 0;
                                // The current track is rewound to 0 and its cached size reset;
                                // another row only has its cached size reset, which needs the
                                // cache service.
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(playlistItemIndex), 0);
                                }

                                itemsChanged = 1;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(playlistItemIndex), 0);
                                itemsChanged = 1;
                            }

                            if (itemsChanged != 0) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistItemIndex);

                        // Download-and-play is built for downloadable, non-live items: a
                        // PendingIntent that plays this row is handed to the cache service to be
                        // sent once the download finishes.
                        if (selectedItem != null && (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())) {
                            // Download the track and play it when done
                            final int requestCode = RequestCodes.next();
                            // The play intent carries the row index, player type 0, the playlist
                            // id, the manager's action prefix and the title when there is one.
                            Playlist pl = playlist;
                            String url = selectedItem.uri;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", playlistItemIndex);
                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);

                            if (pl != null) {
                                playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", pl.id);
                            }

                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio554441_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", title);
                            }

                            // Intent for reloading the saved playlist
                            Intent loadIntent = Audio554441_PlaylistManager.createLoadIntent(this, "Audio554441_playlist.json");

                            // A second PendingIntent lets the player reload the saved playlist
                            // file. Separate codes from RequestCodes.next keep the two
                            // PendingIntents from matching each other.
                            playIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD start intent with the auto-play
                                // flag and intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(url, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", url);
                                    serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent means playback could not be arranged, so
                                // the user is told and nothing is downloaded.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        // Start download in AudioCacheService
                        final AudioItem selectedItem = playlist.getItem(playlistItemIndex);

                        if (selectedItem != null && (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())) {
                            // Plain download: a direct call when bound, otherwise a DOWNLOAD
                            // intent with auto-play off.
                            if (audioCacheService != null) {
                                audioCacheService.downloadSimple(selectedItem.uri);
                            } else {
                                String url = selectedItem.uri;
                                Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", url);
                                serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                case 19:
                    if (playlist != null) {
                        // Delete downloaded file in AudioCacheService
                        final AudioItem selectedItem = playlist.getItem(playlistItemIndex);

                        if (selectedItem != null) {
                            // Delete works through the bound service or, when unbound, through a
                            // DELETE start intent.
                            if (audioCacheService != null) {
                                audioCacheService.delete(selectedItem.uri);
                            } else {
                                String url = selectedItem.uri;
                                Intent serviceIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", url);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling a download requires the bound service; with none bound,
                        // nothing happens.
                        if (audioCacheService != null) {
                            final AudioItem selectedItem = playlist.getItem(playlistItemIndex);

                            if (selectedItem != null) {
                                // Cancel download in AudioCacheService
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        // Every handled row action reports the event as consumed, including those that changed
        // nothing.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dialog callback methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, since onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                        // after the next rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, and removeDialog discards this
                // instance so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            // Cancel the track info task and dismiss the dialog
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
        // onPrepareDialog runs every time a dialog is shown, so the info rows and the fetch are
        // refreshed on each showing, including the one after rotation.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The rows are filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each info field has a heading, a divider line and a text view, shown together
                // when the value is non-empty and hidden together otherwise; album, year, station
                // and description repeat this pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading), line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the dialog's layout
                        // has run, because scrolling an unmeasured ScrollView would not reach the
                        // offset. This happens only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Every showing of the progress dialog starts a fetch for pendingInfoItem; a null item
            // posts the failure runnable instead.
            AudioItem selectedItem = pendingInfoItem;

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    // Get station info asynchronously from the stream URL
                    if (hasNewHtml(selectedItem.uri)) {
                        // Live streams fetch station data from the stream URL unless it equals
                        // lastBadHtml.
                        pendingInfoItem = selectedItem;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio554441TrackLoadListener(this, selectedItem));

                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{selectedItem.uri});
                    } else {
                        // Show an empty result for a URL that gave no station information before
                        showTrackInfoDialog(selectedItem, TrackMetadata.empty());
                    }
                } else {
                    // Tracks that are not streams report through an Audio554441TrackInfoReceiver,
                    // whether they are read from an asset or from a URL.
                    pendingInfoItem = selectedItem;

                    TrackInfoCallback listener = new Audio554441TrackInfoReceiver(this, selectedItem);

                    // Get track info asynchronously
                    if (selectedItem.isAsset()) {
                        // Asset tracks are read through a file descriptor from the asset manager.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        infoTask = assetInfoTask;

                        try {
                            // Get the file descriptor
                            String assetFilePath = selectedItem.uri;

                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetFilePath = playlist.folder + "/" + assetFilePath;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and a fallback
                            // runnable is posted with the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio554441TrackInfoFallbackRunnable(this, selectedItem));
                            }
                        }
                    } else {
                        // Any other item is fetched by URL in the background.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio554441TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Select the correct shuffle mode menu item
        menuItem = menu.findItem(R.id.shuffle_mode);

        // The checked submenu entries are set every time the menu is about to show, from the
        // effective modes.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode;

                shuffleMode = getEffectiveShuffleMode();

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);

                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);

                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        // Select the correct repeat mode menu item
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode;

                repeatMode = getEffectiveRepeatMode();

                int id;

                // OFF and any unknown value check the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Maps each request code back to its sound type and uses the row stored before the prompt;
        // a denial or an empty result array does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after any result, so a stale row cannot be reused by a later
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked with the "material" key on the shared static object.
        boolean reachable = parentReachability.isReachable(this, "material");

        return reachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554441_activity_title);
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout; the view lookups in onCreate depend on ids
        // in audio_main.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the stored request is retried, which moves on to
        // the storage permission check; if the setting is still off, the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // User returned from granting WRITE_SETTINGS system permissions
                if (canWriteSettings()) {
                    // Both pending values must still be set, as a dialog cancel may have cleared
                    // them meanwhile.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Abandon the permission request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            default:
                break;
        }

        // The base class sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event handler methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();

            // Play hands this playlist to the player and plays its current index, or index 0 when
            // there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service actions whatever playlist the player
                    // holds.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the player is on this playlist it moves the track itself; otherwise only
                // the local selection moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // The manual reason is passed to the playlist's advance.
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
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The shuffle button toggles between the two modes and shows a toast naming the
                // new one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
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
                } // end switch
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs() {
        // Shuffle and repeat preferences live in their own named file, separate from the
        // activity-private preferences that hold the list position.
        SharedPreferences prefs = getSharedPreferences("com.aldetro.mohamedramadan.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * The stored preference decides the mode. getSavedShuffleMode only returns null when no
     * preferences object exists, and then the playlist's mode, the player's mode or SEQUENTIAL is
     * used, in that order.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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
     * Same order as the shuffle lookup: stored preference, then playlist, player, and OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            // With no stored value the default name SEQUENTIAL is used; a stored string that is
            // not a constant name makes valueOf throw.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            // The default OFF applies until setRepeatMode first stores a mode.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return repeatMode;
    }

    private void restoreListScrollPosition() {
        // Reads the row saved by saveListState from activity-private preferences; with none saved,
        // the list scrolls to row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is saved as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's playback state and current index are saved next to the
                        // row.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before pause returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean hasNewHtml(String url) {
        // A null URL counts as not new, so no stream fetch is started for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isPlayingCurrentPlaylist() {
        // The shared guard for playback: true only when a player is attached and holds the same
        // playlist as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Below API 23 there is no separate write-settings grant, so writing is assumed allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    // True when the device has a phone radio or its type can't be determined
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only a fully mounted state counts; read-only or absent storage blocks setting sounds.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are named; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(id);
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package, whose result returns through onActivityResult; cancel or dismissal
     * drops the request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Send user to Settings app to enable the permission

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri;

                        // The package: URI makes the settings screen open on this app's own entry.
                        uri = Uri.parse("package:com.aldetro.mohamedramadan");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;
                    }
                    // The negative button and any other value abandon the request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Abandon the permission request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Abandon the permission request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the request, then checks the storage permission. If it is missing, the system prompt,
     * after a rationale dialog when one is advised, returns through onRequestPermissionsResult; if
     * it is granted, the sound is set at once and the pending pair cleared.
     */
    private void requestAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check for required storage permission
        int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Request the permission via dialog
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user before requesting the permission
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field when OK is pressed, so it is the
                                // one stored when this request began.
                                ActivityCompat.requestPermissions(Audio554441.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Abandon the permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Abandon the permission request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // With the permission already held, the request code is mapped straight to its
                // sound type.
                case REQUEST_SET_RINGTONE:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from the fetch callbacks with the result. The pending fields are cleared at once, and
     * the dialog work is posted to the UI-thread handler, since the caller may run on another
     * thread.
     */
    void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata metaData = metadata;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded, not just hidden, so its next showing
                    // prepares again and starts a new fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String lineSep = System.getProperty("line.separator"), description = "";

                    // metadata is compared by identity with the empty instance, which marks a
                    // fetch that returned nothing.
                    if (metaData != null && metaData != TrackMetadata.empty()) {
                        // A stream title is shown under the item title after a blank line, for
                        // example "Radio One", blank line, "Current Song".
                        trackInfoTitle = metaData.getStreamTitle().length() > 0 ? finalItem.title + lineSep + lineSep + metaData.getStreamTitle() : finalItem.title;
                        // The station text joins the online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        description = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSep + getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                    }

                    // The station text goes in its own field; artist, album and year are emptied
                    // so their rows are hidden.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // A new result starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // rows only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void startRefreshProgress() {
        // With the menu built, the refresh item's action view is expanded at once; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared so a deferred start is not replayed after the spinner was stopped.
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on each call, refreshing the field that onStop may have
        // cleared.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // The controls are live only when the player is on this playlist; otherwise the else
            // branch below shows the idle state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values from the player
                    // map straight onto it.
                    this.seekBar.setMax(audioService.getDuration());

                    // The player's title is written only when nothing or the no_track text is
                    // shown, so an error message is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position;

                    position = audioService.getPosition();

                    // A position of -1 is shown as 0:00 with the bar at zero.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    // Update seekbar if service is playing
                    if (audioService.isPlaying()) {
                        // The progress updater reschedules itself every 1000 ms while playing, so
                        // one post here keeps the bar moving.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only drags by the user seek
                // the player, and only while it is on this playlist; the time text follows the
                // drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and zeroed, play shown, times at 0:00, no_track title,
                // blink stopped and rows redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from the path and modes but without resource arrays,
     * then sends the resource array ids and file name. SAVE_AFTER_EXPANDING makes the manager
     * store the result, and the reply comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554441_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio554441/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerName = getClass().getName();

        // setLastPlaylist must run before startService, since the manager reads the seed from this
        // static slot.
        Audio554441_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554441_track_files);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554441_track_titles);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554441_track_descriptions);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554441_track_types);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554441_playlist.json");
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write the
     * JSON file; the reply is PLAYLIST_SAVED, which needs no action.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.action.SAVE", null, this, Audio554441_PlaylistManager.class);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554441_playlist.json");
        // Set before the intent is sent, so the manager finds this playlist when it handles SAVE.
        Audio554441_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is looked up once and cached; calls before the layout contains it do nothing.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is missing, so later checks still see the
        // intended title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the local playlist and to the player's playlist, updates the indicator,
     * stores the preference and toasts only when a message is given. Choosing SEQUENTIAL only
     * records the mode here; no list is reordered.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // The local list is reshuffled on every switch to SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is not shuffled when hasSameOrder(playlist) is true; with no local
            // playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save preference
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The constant's name is stored, so getSavedShuffleMode can read it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and so change the mode silently; the button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current icon with the active tint; SEQUENTIAL and any other value
            // reset the shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the player and the local playlist, then updates the indicator,
     * stores the preference and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save preference
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the constant name, read back by getSavedRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but
            // in the active tint; OFF and any other value use the plain icon in the inactive tint.
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                break;
            } // end switch
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone radio when a ringtone is asked for; the first failing check shows its message. For
     * example, a device without a radio may set a notification sound but gets a message for a
     * ringtone.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService; its reply comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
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

    private void stopBlinking() {
        // The blink is stopped only once the time view is known, and the view is made visible so a
        // stop mid-blink does not leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrackAt(int trackIndex) {
        RecyclerView.Adapter adapter;

        // The local index moves first, so the rows show the selection even when no player is
        // attached.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        adapter = recyclerView.getAdapter();

        // The item comes from the adapter; without an adapter or an item at that index, nothing is
        // played.
        AudioItem selectedItem = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            // The player gets this playlist with auto-play off, and the play intent names the row.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next title update look it up again.
            trackTitleView = null;

            // If the player is not bound, the play intent is also used to bind, and the control
            // bar refreshes from onServiceConnected; otherwise it refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text; later calls change its text and show it
            // again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives a newly loaded playlist to the player. If the player holds the same logical playlist
     * as a different object, the player's current track is carried over into the new list first;
     * if it holds an unrelated playlist, it is left alone.
     */
    private void synchronizePlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // The player's list is compared with the playlist this screen showed before the
                // new one arrived.
                if (!servicePlaylist.equals(playlist)) {
                    // Leave the service alone if it holds a different playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    AudioItem currentItem;

                    // The player's own index is kept only if the item there is still the player's
                    // current item; otherwise that item is searched for in the new list. For
                    // example, a track at index 3 that moved to index 5 is found at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            // If not found in new playlist, look it up by URL
                            if (currentIndex == -1) {
                                // An item that is not found as an object is matched by URI as a
                                // fallback.
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the player's playback state, so the rows show play or pause
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The player receives the new list here whenever it had none or held this playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the activity as context and as both listener
        // interfaces it implements; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554441);

            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position in list
        restoreListScrollPosition();

        // Auto-play needs both a playlist and a player. It starts only if the player is stopped,
        // or paused on another playlist, so a track paused on this list is not restarted; the
        // requests are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // For example, with autoPlayTrack 2 and the player paused on this same list,
                // nothing is played and the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirstTrack = false;
            } else if (autoPlayFirstTrack) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                // The first-track request is also one-shot.
                autoPlayFirstTrack = false;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service notification timer callback methods
    ///////////////////////////////////////////////////////////////////////////

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time, the next shows it, and
            // so on, until stopBlinking makes it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Refreshes position and time from the player and reposts itself after 1000 ms only while
        // playing; pausing, stopping or losing the seek bar ends the loop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;

                    position = audioService.getPosition();

                    // A position of -1 shows 0:00 in the time text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only while playing this screen's
        // playlist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // The buttons are looked up lazily in case the control bar was inflated after onCreate
        // cached them.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age as an extra. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list
     * from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554441.PlaylistManager.action.LOAD", null, this, Audio554441_PlaylistManager.class);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", "Audio554441_playlist.json");
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
}
