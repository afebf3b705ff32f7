/*
 * Runs a playlist screen: a list of audio tracks with play, pause, seek, previous, next, shuffle
 * and repeat controls, driven by a bound AudioService for playback and a bound AudioCacheService
 * for downloads. onCreate builds the Playlist directly from resource arrays, or asks
 * Audio554447_PlaylistManager to load or expand it and waits for its broadcast. onStart binds both
 * services and registers local broadcast receivers. The connection callbacks hand the playlist to
 * the service and start CacheSyncTask once both services are bound, and the receivers then keep
 * the seek bar, title and row states current. onStop saves the playlist, unbinds and unregisters.
 * Ringtone, notification and alarm requests carry their type and row in pendingRequestType and
 * pendingRequestItem through the write-settings and storage-permission dialogs.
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
 * Acts as its own button listener, row-click listener and context-menu listener, which is why
 * refreshAdapter passes `this` to the PlaylistAdapter three times.
 */
public class Audio554447 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String ANALYTICS_ACTIVITY_NAME = "Audio";

    /**
     * File name passed to the playlist manager in every save, load and expand request, and in the
     * reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio554447_playlist.json";
    /**
     * Path given to each PlaylistExpander built here, both for the direct build in onCreate and
     * for the placeholder list sent with an expand request.
     */
    private static final String PLAYLIST_KEY = "Audio554447/playlist_8";

    /**
     * Keys for the refresh-spinner flags and the expandable flag; onSaveInstanceState writes them
     * and onCreate reads them back when savedInstanceState is non-null.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed-dialog ids for showDialog. DIALOG_WAIT starts the metadata fetch in onPrepareDialog,
     * and DIALOG_TRACK_INFO shows the fields that showTrackInfo fills in.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT = 3;

    /**
     * The key names below are what the saved Bundle uses, so renaming one loses that value across
     * an activity recreation.
     */
    private static final String STATE_SHOWING_DIALOG = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_TEXT = "StatusText";

    /**
     * Context-menu group ids. onCreateContextMenu uses the row position as each item's id, so
     * onContextItemSelected chooses the action from the group alone.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_DOWNLOAD_WITH_PLAYER = 11;
    private static final int MENU_GROUP_DOWNLOAD_WITHOUT_PLAYER = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * Play, pause, stop, restart and delete groups for rows. PLAY_CACHED and PLAY_STREAM share one
     * case in onContextItemSelected.
     */
    private static final int MENU_GROUP_PLAY_CACHED = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE_CACHED = 16;
    private static final int MENU_GROUP_STOP_CACHED = 17;
    private static final int MENU_GROUP_STOP_AND_RESET_CACHED = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    /**
     * Runtime permission that setAsSound checks before it hands a track to SetRingtoneService.
     */
    private static final String SAVE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These three codes are used both as pendingRequestType values and as permission request
     * codes, so onRequestPermissionsResult can map the returned code straight to a RingtoneManager
     * type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

    /**
     * Named preferences file that holds the shuffle and repeat modes. The list index, player state
     * and last played index go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_FILENAME = "com.aldetro.mohamedramadan.AudioActivity";
    /**
     * Holds the shuffle mode, stored by name, despite the key text.
     */
    private static final String PREF_PLAYLIST_STATE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LAST_PLAYED = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Static, so every instance of this activity shares one reachability checker.
     */
    private static ParentReachability parentReachability = new ParentReachability();

    /**
     * -1 means not resolved yet; onCreate fills it from AccentColors, and the share fallbacks use
     * it for the app name.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * -1 in either field means no sound request is pending. Every success, denial and cancel path
     * resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting icon and indicator colors; applyThemeColors replaces them once it can read the
     * toolbar theme.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * audioBound turns true only in onServiceConnected. bindRequested prevents a second
     * bindService call between onStart and onStop, and onStop uses it to decide whether to unbind.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * All five flags start true and this class never changes them. They gate the context-menu
     * entries and the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private AudioService audioService;
    /**
     * Toggled by blinkTimer on each tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so its Runnables run on the UI thread.
     * showTrackInfo and the info fallbacks post here to update dialogs.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private int initialRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is played
     * once, either when the service connects or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for row 0 to play once. onCreate sets it false, and both consumers clear it after their
     * check.
     */
    private boolean playFirstTrack;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track resource arrays need expanding by the playlist manager service. False
     * when the list is built directly from the resources in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * Set true when the activity hands over a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when showRefreshItem runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh item once refreshItem is available, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Non-null from startCacheSync until onStop cancels and clears it. It is not cleared when the
     * task finishes, so each start-stop cycle runs at most one sync.
     */
    private CacheSyncTask cacheTask;
    // Track-info dialog
    private View trackInfoView;
    /**
     * True while the track-info dialog is up. The OK button and cancel clear it, showTrackInfo
     * sets it, and it is saved in the Bundle so the dialog is restored.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_WAIT), saved as a
     * Parcelable so a recreated activity can resume the fetch, and cleared when the info is shown
     * or the fetch fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in progress (stream, asset or remote). The wait dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream uri equal to this value skips the stream fetch, and the dialog shows empty
     * metadata instead. Being volatile, a write made on any thread is visible to the UI thread
     * that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Null until cacheConnection connects. While it is null, the context-menu actions fall back to
     * startService commands or do nothing.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service instance from the binder's serviceReference; the cast requires the
            // cache service to return a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Calls save on the shared cache name and then mergeAndDelete on this screen's cache
            // file, in that order and before the sync starts, so the sync runs after both calls.
            audioCacheService.save("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio554447_cache.dat");
            // Starts the sync only if the audio service is already bound as well. If it is not,
            // audioConnection starts the sync when it connects.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the bound flag. audioCacheService keeps its old reference, so calls
            // through it continue after a disconnect.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private AudioCacheInterface cacheObserver;

    /**
     * Checks the rows' cache states once both services are bound.
     */
    private void startCacheSync() {
        // doInBackground reads both services, so the task runs only when both are bound. Both
        // connection callbacks call this method, so the second one to connect starts the task, and
        // a non-null cacheTask stops a second start.
        if (audioBound && cacheBound && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Each tick swaps the current-time text between visible and invisible. It runs only after
     * findViewById has set currentTimeView, and stopBlinking makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the service reference. From here on, isPlayingCurrentPlaylist and the control
            // handlers can act on it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // Refreshes the seek bar, times, title and icons now that the service state can be
            // read.
            updatePlaybackControls();
            // If the service was left paused on this playlist, blinking resumes so the paused
            // state is still shown after the activity is recreated.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist. Auto-play is turned
                // off, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes precedence over playFirstTrack. Both are cleared, so a later
                // reconnect does not start a track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            } // end if playlist
            // Redraws the shuffle and repeat indicators from the stored modes. These are read from
            // preferences first, with the playlist and service as fallbacks.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        } // end onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Moves the seek bar and current time once a second. It posts itself again only while the
     * service is playing, so it stops after a pause or stop until updatePlaybackControls posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Ignores negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is
        // being removed.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    } // end onItemClick()

    /**
     * Builds the share text for a track: the title, then an optional parenthesised list of album,
     * artist and year joined by ", ", then a shareable uri after a space. A track with an empty
     * title uses its uri alone. For example, title "Song" with artist "Band" and no album or year
     * gives "Song (Band)". The result always goes through R.string.listening_to, even when the
     * label is empty.
     */
    private String getTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets are added only when at least one of album, artist or year is present,
                // so a title with none of them stays bare.
                if ((hasAlbum || hasArtist || hasYear)) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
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
                result = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position that onCreateContextMenu stored as the key.
        // NO_POSITION items go to the superclass unhandled.
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // Setting a sound needs system write-settings access first. If it is missing,
                // requestWriteSettings records the type and row and opens the settings screen, and
                // onActivityResult calls setAsSound when the user returns.
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        setAsSound(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                // Sends a plain-text ACTION_SEND. Only a found row builds the intent; a missing
                // item or a null playlist shows a toast instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getTrackLabel(audioItem);
                            // Falls back to the app name when the label is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AccentColors.getAppName(Audio554447.this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } // end if playlist != null
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                } // end if sharing enabled
                break;
            case MENU_GROUP_TRACK_INFO:
                // Only records the row and shows the wait dialog. The fetch itself starts in
                // onPrepareDialog for DIALOG_WAIT, which reads pendingTrackItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;
            // Download-and-play. A PLAY intent for AudioService, holding this row's index, the
            // playlist id and the manager prefix, is wrapped in a PendingIntent and given to the
            // cache service, so playback can start after the download. Live streams and items that
            // are not downloadable are ignored.
            case MENU_GROUP_DOWNLOAD_WITH_PLAYER:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value.
                        // PendingIntents that differ only in extras are treated as the same one,
                        // so distinct request codes keep the play intent and the reload intent
                        // separate.
                        final int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String fromTitle = audioItem.title;
                        Intent downloadIntent = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null,
                                this, AudioService.class);
                        downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", position);
                        downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554447_PlaylistManager.getActionPrefix());
                        if (fromTitle != null && !fromTitle.isEmpty()) {
                            downloadIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", fromTitle);
                        }

                        // Attaches a PendingIntent that asks the playlist manager to load
                        // PLAYLIST_FILENAME. The service that receives the play request then has a
                        // way to reload this list.
                        Intent loadIntent = Audio554447_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        downloadIntent.putExtra(
                                "com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, downloadIntent, 0);
                        if (pendingIntent != null) {

                            // Calls the bound cache service directly. Without one, the same
                            // request is sent as a DOWNLOAD command with AUTOPLAY true and the
                            // play PendingIntent as AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // Use command if there's no service
                                Intent cacheIntent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. It goes through downloadSimple when the service is bound, or
            // otherwise through a DOWNLOAD command with AUTOPLAY false and no play intent.
            case MENU_GROUP_DOWNLOAD_WITHOUT_PLAYER:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service. There is no command fallback, so nothing
                // happens while it is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY_CACHED:
            case MENU_GROUP_PLAY_STREAM:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track. Other rows are ignored even though the menu choice is consumed.
            case MENU_GROUP_PAUSE_CACHED:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP_CACHED:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restart. For the current track of the service's playlist, it seeks to 0 and resets
            // the cached size to 0. For any other row, only the cached size is reset, and only
            // while the cache service is bound. The list is redrawn only when something changed.
            case MENU_GROUP_STOP_AND_RESET_CACHED:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound service, or otherwise through a DELETE command with
            // the row's uri.
            case MENU_GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            String uri = audioItem.uri;
                            audioCacheService.delete(uri);
                        }
                        else {
                            Intent intent = new Intent("com.aldetro.mohamedramadan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.aldetro.mohamedramadan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        } // end switch on group ID
        // Every group handled above reports the selection as consumed, even when a guard skipped
        // the action.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for rows that exist. The row position becomes each item's id, so
        // the handler reads the row back from getItemId().
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            int key = position;
            if (audioItem != null) {
                String headerTitle = audioItem.title;
                menu.setHeaderTitle(headerTitle);
                menu.add(MENU_GROUP_TRACK_INFO, key, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices with no phone radio, as reported by
            // hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, key, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, key, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, key, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, key, 0, R.string.audio_context_menu_share);
            }
            // Playback and cache entries need the AudioItem, so a row without one gets only the
            // sound and share entries.
            if (audioItem != null) {
                addPlaybackAndCacheItems(menu, key, audioItem);
            }
        } // end if playlist
    }

    /**
     * Offers the play, pause, stop, restart and download groups that onContextItemSelected would
     * act on for this row.
     */
    private void addPlaybackAndCacheItems(ContextMenu menu, int key, AudioItem audioItem) {
        menu.add(MENU_GROUP_PLAY_CACHED, key, 0, R.string.audio_context_menu_play);
        // current is true only when the service holds this playlist and this row is its current
        // track. That requires audioService and playlist to be non-null, so the isPlaying and
        // isStopped calls below run only when audioService is non-null.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(key);
        if (current && audioService.isPlaying()) {
            menu.add(MENU_GROUP_PAUSE_CACHED, key, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(MENU_GROUP_STOP_CACHED, key, 0, R.string.audio_context_menu_stop);
        }
        // With no bound service, or no entry for this uri, CacheItem.empty() stands in, so the
        // download branch below offers the two download choices.
        CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(audioItem.uri)
                ? audioCacheService.getItem(audioItem.uri)
                : CacheItem.empty();
        // Restart appears for the playing row, or for any row the cache service has an entry for.
        if (current || audioCacheService != null && audioCacheService.hasItem(audioItem.uri)) {
            menu.add(MENU_GROUP_STOP_AND_RESET_CACHED, key, 0, R.string.audio_context_menu_restart);
        }
        // For a downloadable, non-live track, exactly one set appears: delete if cached; otherwise
        // cancel if queued or downloading; otherwise download-and-play plus download.
        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheItem.cached) {
                menu.add(MENU_GROUP_DELETE_CACHED, key, 0, R.string.audio_context_menu_delete);
            }
            else if (audioCacheService != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, key, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                menu.add(MENU_GROUP_DOWNLOAD_WITH_PLAYER, key, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD_WITHOUT_PLAYER, key, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing "material" as
        // its second argument.
        return parentReachability.isReachable(this, "material");
    } // end isParentReachable()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Records the type and row first, because the permission dialog, the system permission
     * callback and the rationale buttons all read the pending fields later. With storage
     * permission already granted, it maps the type to a RingtoneManager constant, calls
     * setAsRingtone at once and clears the pending fields. An unknown type does nothing.
     */
    private void setAsSound(int type, int item) {
        pendingRequestType = type;
        pendingRequestItem = item;
        // Check for the save permission
        final int savePermission = ContextCompat.checkSelfPermission(this, SAVE_PERMISSION);
        if (savePermission != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a confirm dialog explains why first. OK then requests
            // the permission using the pending type as the request code; Cancel or dismiss clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, SAVE_PERMISSION)) {
                // Explain *why* we need permission
                final int message = R.string.file_save_permission_request;
                showConfirmDialog(getString(message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio554447.this,
                                                new String[]{SAVE_PERMISSION},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );

            } else {
                // The system can show the real permission request dialog
                ActivityCompat.requestPermissions(this, new String[]{SAVE_PERMISSION}, type);
            }
        } else {
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // end switch
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If access is now granted and a request is
        // still pending, it resumes through setAsSound, which may still need storage permission.
        // If access is not granted, the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    setAsSound(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // end onBackPressed()

    /**
     * Handles the control-bar buttons. Play, pause and stop become service actions. Previous and
     * next go to the service only when it is playing this playlist; otherwise they just move the
     * local current index and redraw the list. The shuffle indicator toggles the mode, and the
     * repeat indicator cycles it. Each path does nothing while audioService is null.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the local playlist to the service before the PLAY action, so the
                    // service plays from this list at its current index, or at 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    } // end onClick()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio554447_activity_title);

        // Inflates the music controls into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout instead of taking the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is assumed present in the layout. Later code calls getAdapter on it without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AccentColors.getAppNameResId(this);
        }

        // A non-null Bundle means the activity is being recreated, so dialog state and menu flags
        // are restored below before deciding how to load the playlist.
        boolean fromResume = (savedInstanceState != null);

        // True while the track info dialog is shown or its data is still being fetched
        boolean gettingTrackInfo = false;

        if (fromResume) {
            // The saved showing flag starts gettingTrackInfo, and a saved pending item also sets
            // it. Either case marks the info dialog as still in progress.
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_DIALOG);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_TRACK_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } // end if fromResume

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        } // end if intent != null

        playFirstTrack = false;
        // If the playlist manager is idle, the playlist is either requested from the manager
        // (expandable) or built right here from the four resource arrays. If the manager is busy,
        // the activity waits for its broadcast and only shows the refresh spinner while an
        // expansion runs.
        if (!Audio554447_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio554447_track_types, R.array.Audio554447_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Uses a max age of 86400000 ms (24 hours) normally, and 0 while the track-info
                // dialog is up or still fetching.
                boolean expandNow = (!showingTrackInfo && !gettingTrackInfo);
                loadPlaylistIfStale((expandNow ? 86400000L : 0L));
            }
            else {
                // A non-expandable list is built from the file, title, description and type arrays
                // with the stored shuffle and repeat modes. The owner is this class's name, and
                // the adapter is set at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_KEY;
                builder = builder.withResources(this, R.array.Audio554447_track_files,
                        R.array.Audio554447_track_titles,
                        R.array.Audio554447_track_descriptions,
                        R.array.Audio554447_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } // end if not loading or expanding
        else {
            // On a recreation these flags came from the Bundle. Only a fresh start recomputes them
            // while the manager is busy.
            if (!fromResume) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio554447_track_types,
                                R.array.Audio554447_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio554447_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } // end else loading or expanding

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the default accent from the toolbar theme.
        final int defaultColor = -1;
        applyThemeColors(defaultColor);
    } // end onCreate()

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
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
            case DIALOG_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running fetch and forgets the pending
                // track. removeDialog makes the next showDialog(DIALOG_WAIT) build a new dialog,
                // and onPrepareDialog then starts a new fetch. If no task exists, cancel does none
                // of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays an always-visible action with its icon when shareInActionBar is set;
        // otherwise it is removed.
        if (shareInActionBar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // end onCreateOptionsMenu()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callbacks don't reach this destroyed activity, and stops
        // the blink timer before the reference is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    } // end onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position before expanding. refreshAdapter restores it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist(); // will be saved when result intent is received
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode changes the superclass also
            // sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Always reports that there is no current track; it never scrolls.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, unless it is the "no track" string,
                // followed by the current item's shareable uri. Without a service track, it uses
                // the label of the local current item. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 &&
                            !current.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, current);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AccentColors.getAppName(Audio554447.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        } // end switch
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current index each time the screen leaves
        // the foreground.
        saveListPosition();
        isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String value = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the info dialog from the trackInfo fields. The title falls back to a "no
                // title" string. The artist, album, year, shoutcast and description sections each
                // show their heading, divider and text only when the field is non-empty, and are
                // hidden otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                value = trackInfoTitle;
                            }
                            else {
                                value = getString(R.string.track_has_no_title);
                            }
                            text.setText(value);
                        }
                        {
                            View heading = trackInfoView.findViewById(R.id.artist_heading);
                            View line = trackInfoView.findViewById(R.id.artist_line);

                            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (text != null) {
                                    text.setText(trackInfoArtist);
                                    text.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (text != null) {
                                    text.setVisibility(View.GONE);
                                }
                            }
                        } // end Artist
                        {
                            View heading = trackInfoView.findViewById(R.id.album_heading);
                            View line = trackInfoView.findViewById(R.id.album_line);

                            text = (TextView) trackInfoView.findViewById(R.id.album_text);
                            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (text != null) {
                                    text.setText(trackInfoAlbum);
                                    text.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (text != null) {
                                    text.setVisibility(View.GONE);
                                }
                            }
                        } // end Album
                        {
                            View heading = trackInfoView.findViewById(R.id.year_heading);
                            View line = trackInfoView.findViewById(R.id.year_line);

                            text = (TextView) trackInfoView.findViewById(R.id.year_text);
                            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (text != null) {
                                    text.setText(trackInfoYear);
                                    text.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (text != null) {
                                    text.setVisibility(View.GONE);
                                }
                            }
                        } // end Year
                        {
                            View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                            View line = trackInfoView.findViewById(R.id.shoutcast_line);

                            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (text != null) {
                                    text.setText(trackInfoShoutcast);
                                    text.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (text != null) {
                                    text.setVisibility(View.GONE);
                                }
                            }
                        } // end Shoutcast
                        {
                            View heading = trackInfoView.findViewById(R.id.description_heading);
                            View line = trackInfoView.findViewById(R.id.description_line);

                            text = (TextView) trackInfoView.findViewById(R.id.description_text);
                            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (text != null) {
                                    text.setText(trackInfoDescription);
                                    text.setVisibility(View.VISIBLE);

                                    final ScrollView scrollView = (ScrollView)
                                            trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // Scrolling is posted so it runs after the dialog lays out
                                        // the new description text. Without the post, a restored
                                        // offset could be applied to an unmeasured view.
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
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (text != null) {
                                    text.setVisibility(View.GONE);
                                }
                            }
                        } // end Description
                    }
                }
                break;
            case DIALOG_WAIT:
                // Preparing the wait dialog starts the fetch. Live streams use StreamInfoTask
                // unless the uri matches lastBadHtml, which shows empty metadata at once. Assets
                // use AssetInfoTask on an opened file descriptor, and other tracks use
                // RemoteInfoTask. Each listener reports back to showTrackInfo or the fallback
                // runnables.
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose uri matches lastBadHtml, or whose uri is null, skips
                        // the network fetch.
                        if (differsFromLastBadHtml(audioItem.uri)) {
                            final AudioItem item = audioItem;
                            pendingTrackItem = item;
                            StreamInfoTask.LoadListener listener = new Audio554447TrackLoadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        final AudioItem item = audioItem;
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new Audio554447TrackInfoReceiver(this, item);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A null or
                                // empty folder, or a null playlist, uses the uri as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] {fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio554447TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } // end if asset
                        else { // remote file
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } // end if have track item
                else {
                    // Without a pending item there is nothing to fetch, so a failure runnable is
                    // posted.
                    if (handler != null) {
                        handler.post(new Audio554447TrackInfoFailureRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens. Repeat defaults to the off item for any mode that isn't ALL_TRACKS or
        // ONE_TRACK.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem check = submenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeID = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem check = submenu.findItem(modeID);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending sound type, so each case applies the saved row with the
        // matching RingtoneManager type. It proceeds only when the first result is granted. An
        // empty result array, as on an interrupted request, does nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch
        // Clears the pending request after every result, including codes handled by the
        // superclass.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    } // end onRequestPermissionsResult()

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart. A stored EXPANDED status expands again,
        // and SAVED loads the file with a max age of 86400000 ms. Any other status does nothing.
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio554447_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    } // end onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    } // end onRestoreInstanceState()

    @Override
    public void onResume() {
        super.onResume();
    } // end onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause resets the flag.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a fetch is outstanding, and onCreate uses its
        // presence to resume the wait.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_DIALOG, showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog shows.
        // Otherwise the last stored value is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_TRACK_TEXT, statusText);
    } // end onSaveInstanceState()

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio service with a START action and BIND_AUTO_CREATE. bindRequested blocks a
        // second bind until onStop unbinds, so repeated starts bind once.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when absent. onStop unregisters them and sets
        // them to null, so each start-stop cycle registers each receiver once.
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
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
            IntentFilter filter = new IntentFilter("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Puts the controls in their idle or playing state straight away, before the service
        // connects.
        updatePlaybackControls();
    } // end onStart()

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist on every stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio554447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the sync and clears it, so the next bind pair in onStart can start a new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        // Drops the cached title and seek bar views so they are looked up again after the next
        // start.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    } // end onStop()

    @Override
    protected void onToolbarSwatchReady(int vibrant, int contentColor) {
        // -1 means no vibrant color was found. In that case the control bar keeps its background,
        // but the content colors are still applied.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    } // end onToolbarSwatchReady()

    @Override
    protected void onUserLeaveHint() {
    } // end onUserLeaveHint()

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // end setContentView()

    /**
     * Reconciles the cache service's entries with this playlist on a background thread. It reads
     * the activity's fields directly, so `activity` must be set before execute. It returns a
     * Boolean that is true when any entry changed. Rules per entry: a pinned entry is unpinned
     * unless the cached file exists. A downloaded, unpinned entry is pinned when the same holds,
     * otherwise reset to NONE. A queued entry is downloaded when
     * the device is connected. A PLAYING or STREAMING entry that is not the current track is set to
     * STOPPED. The current track gets the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads. It must be set before execute, as
         * startCacheSync does.
         */
        Audio554447 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is read once per run; queued items are downloaded only when it is
                // true.
                boolean online = NetworkUtils.isConnected();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, isCurrentTrack is never used on its
                    // own. Every check below also tests isPlayingPlaylist, so the empty item only
                    // fills the slot.
                    AudioItem currentItem = (isPlayingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int listCount = currentPlaylist.size();
                    // Stops between rows once cancelled, but the rows already changed stay
                    // changed.
                    for (int track = 0; track < listCount && !isCancelled(); track++) {
                        AudioItem audioItem = currentPlaylist.getItem(track);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // The offline check needs the file on disk.
                                if (item.cached) {
                                    // A pinned entry whose file is gone from the cache directory
                                    // loses its pin.
                                    boolean keepForOffline = activity.cachedFileExists(item.fileName);
                                    if (!keepForOffline) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished but unpinned download is pinned when its file
                                    // exists, or reset to NONE when it does not. Either way the
                                    // row counts as changed.
                                    boolean keepForOffline = activity.cachedFileExists(item.fileName);
                                    if (keepForOffline) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the state from the CacheItem fetched before the updates
                                // above, so a DOWNLOADED entry just reset to NONE is not handled
                                // again below.
                                CacheItem.CacheState state = item.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            } // end if cache service has item
                            // The current track's entry mirrors the service. For example, a
                            // streaming service gives STREAMING and a paused one gives PAUSED. The
                            // continue skips any other state, such as stopped, and leaves the
                            // entry untouched.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                // Make sure the cache state matches the current playback state
                                CacheItem.CacheState playbackState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playbackState);
                                changed = true;
                            } // end if current track of the playing playlist
                        } // end if have audio item
                    }
                } else {
                    // Without an audio service, only the pin and download reconciliation runs.
                    // Queued downloads and playback marks are left alone.
                    int listCount = currentPlaylist.size();
                    for (int track = 0; track < listCount && !isCancelled(); track++) {
                        AudioItem audioItem = currentPlaylist.getItem(track);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                boolean keepForOffline = activity.cachedFileExists(item.fileName);
                                if (item.cached) {
                                    if (keepForOffline) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepForOffline) {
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
            } // end if have playlist and cache service
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        } // end doInBackground()

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread, and redraws every row only when an entry changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    } // end class CacheSyncTask

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's playback does not move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");
                // The state string must name a PlaybackState constant. Enum.valueOf throws for an
                // unknown name or a null one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        changePlaybackIcons(false);
                        stopBlinking();

                        // if still showing track text, clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title shows the service's now-playing text, and the
                        // pause icon appears at once. The position resets to 0:00.
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        changePlaybackIcons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackControls sets the seek bar maximum and reposts
                        // progressUpdater, which stopped posting itself when playback was paused.
                        updatePlaybackControls();
                        changePlaybackIcons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        changePlaybackIcons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row after any state change so the per-row playback and cache
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing. The seek bar is left
                    // alone if it has not been looked up.
                    int position = intent.getIntExtra("com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While stopped, with a real title still showing, the
                // title is blanked instead of being replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show the title while stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        } // end onReceive()
    } // end class AudioServiceReceiver

    /**
     * Registered in onStart for both ringtone results; neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.aldetro.mohamedramadan.SetRingtoneService.ERROR".equals(action)) {
            }
        } // end onReceive()
    } // end class SetRingtoneReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service exists and either holds no playlist or holds one that
                // matches the current list. It is computed before playlist is replaced, so it
                // compares against the old list.
                boolean playingCurrentList = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554447_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Adopts the loaded list with the stored repeat and shuffle modes. It is
                    // synced into the service, shown, and saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Gives the new list to the service only if that service held no list or held
                    // this one. A service playing another screen's list is left alone.
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } // end if playlist loaded
            else if ("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved list could be loaded, the activity falls back to a full expansion,
                // and its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, because the expand
                // request already asks the manager to save after expanding. The spinner is hidden
                // even when no list arrived.
                boolean playingCurrentList = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio554447_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if (!"com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.aldetro.mohamedramadan.Audio554447.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    } // end switch
                } // end if got status
            } // end if Error
        } // end onReceive()
    } // end class PlaylistManagerReceiver

    /**
     * Lower-cases the analytics name and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = ANALYTICS_ACTIVITY_NAME.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. The callers here pass only the
     * ringtone, notification and alarm types, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceID;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        String name = getString(resourceID);
        return name;
    }

    /**
     * Shows pause only when asked to show playing and the service is playing this playlist; every
     * other case shows play. The buttons are looked up again if they have not been cached.
     */
    private void changePlaybackIcons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Records the pending sound request and asks the user to grant system write-settings access.
     * OK opens the system screen for this app's package with WRITE_SETTINGS_REQUEST_CODE, and
     * onActivityResult then resumes. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettings(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingRequestItem = position;
        final int message = R.string.write_settings_permission_request;
        showConfirmDialog(getString(message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.aldetro.mohamedramadan"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast, so a new message replaces the visible one instead of queueing. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int accentColor) {
        // For -1, the icon color comes from the toolbar theme when one resolves. If none resolves,
        // iconColor keeps its previous value.
        if (accentColor == -1) {
            // Default accent color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themed = ThemeUtils.createThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getIconColor(themed);
                iconColor = accentColor;
            }
        } else {
            iconColor = accentColor;
        }

        // Indicators use an inactive variant of the icon color, so a shuffle or repeat mode that
        // is off looks dimmer than one that is on.
        indicatorColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themed = ThemeUtils.createThemedContext(this, toolbarTheme);
            indicatorColor = ThemeUtils.getInactiveIconColor(themed, iconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        ImageView controlIcon = (ImageView) findViewById(R.id.prev);
        if (controlIcon != null) {
            controlIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.next);
        if (controlIcon != null) {
            controlIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
            controlIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
            controlIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that the playlist exists, that the row is
     * valid, that the track is not a live stream, and that a ringtone request has a phone. The
     * first check that fails shows its toast. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) :
                        null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds need no phone radio; only the ringtone
                        // type does.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String soundType = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundType),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundType = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the text in statusText as well. It is saved in the Bundle and compared against "no
     * track" in several places, even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached. A missing view leaves the text unset.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Sets the local current index even when there is no service. Playback starts only when the
     * adapter has an item at this position and audioService is non-null. The service then gets
     * this playlist and a PLAY action with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) :
                null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", position);
            startService(intent);
            // Drops the cached title view so the next update looks it up again.
            titleView = null;
            // If the service object is still held but the connection dropped, it binds again with
            // the same intent. Otherwise the controls refresh at once.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackControls();
            }
        } // end if selected item
    } // end playTrack()

    /**
     * Puts a placeholder playlist, built with the stored modes, into the manager's
     * current-playlist slot. It then asks the manager to expand the four resource arrays into
     * PLAYLIST_FILENAME and save afterwards. The result returns through PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or an error, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio554447_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Playlist pl = builder.build();
        Audio554447_PlaylistManager.setCurrentPlaylist(pl);
        expandIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554447_track_files);
        expandIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554447_track_titles);
        expandIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554447_track_descriptions);
        expandIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554447_track_types);
        expandIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, so the
     * RecyclerView keeps one adapter. It then restores the saved scroll position and handles any
     * one-time auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio554447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list.
                // For example, a service playing another list skips it, and autoPlayTrack is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // force only once
            } else if (playFirstTrack) {
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false; // force only once
        } // end if playlist
    } // end refreshAdapter()

    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored mode wins. loadRepeatMode defaults to OFF whenever preferences exist, so the
     * playlist and service fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    } // end getRepeatMode()

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    } // end getShuffleMode()

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Stored by enum name; valueOf throws if the stored text is not a RepeatMode constant.
            String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * name with a synchronous commit. A non-empty warning is shown as a toast; the options menu
     * passes null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String warning) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (warning != null && warning.length() > 0) {
            showToast(warning);
        }
    } // end setRepeatMode()

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
     * in the active color, and ALL_TRACKS shows the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the shuffle mode stored under PREF_PLAYLIST_STATE and defaults to SEQUENTIAL. valueOf
     * throws on a name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_PLAYLIST_STATE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local list and on the service's list, reshuffling each when turning
     * shuffle on. The service list is skipped when it already has the same order as the local
     * list, which was just shuffled. The mode is then stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String warning) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only reshuffle if it's a different track list
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATE, shuffleMode.name());
                editor.commit();
            }
        }
        if (warning != null && warning.length() > 0) {
            showToast(warning);
        }
    } // end setShuffleMode()

    /**
     * SHUFFLE only recolors the button with the active color and keeps its drawable. The other
     * modes set the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    } // end updateShuffleIndicator()

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing maxAge in milliseconds. The outcome
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.action.LOAD", null,
                this, Audio554447_PlaylistManager.class);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // end loadPlaylistIfStale()

    /**
     * Scrolls to the row index saved by saveListPosition in the activity's own preferences, or to
     * row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        } // end if got prefs
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, as with an empty list or no fully
            // visible row, is stored as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listPosition);
                    // Also stores the playlist's playback state name and current index when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_LAST_PLAYED, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    } // end saveListPosition()

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service holds a list other than the activity's one, it must match the
                // loaded list, or the service keeps its list and the method returns. A matching
                // but outdated list gives its current track position to the loaded list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Service track list is stale, set stored track position
                    int track = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the loaded list is searched for that item, first by item and
                    // then by uri. For example, if the item moved from row 2 to row 5, row 5
                    // becomes current. An index still invalid leaves the loaded list's index
                    // unchanged.
                    if (track == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(track),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            track = loadedPlaylist.indexOf(current);
                            if (track == -1) {
                                track = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(track)) {
                        loadedPlaylist.setCurrentIndex(track);
                    }
                }
                // The loaded list takes the service's playback state so its rows show what is
                // actually playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False while unbound, or for a null or empty file name. Otherwise it checks the disk for the
     * path the cache service builds from that name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * True only when the service exists, this playlist exists and the two lists match. Most
     * broadcast and control updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    } // end isPlayingCurrentPlaylist()

    /**
     * Before API 23 no grant exists, so access is assumed. From 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        int version = Build.VERSION.SDK_INT;
        if (version >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same click listener serves both buttons and tells them apart by its `which` argument.
     * Dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    } // end showConfirmDialog()

    /**
     * Reports telephony when there is no TelephonyManager. Otherwise it needs a phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean contains = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            contains = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return contains;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * False for a null uri, which makes a live stream with no uri go straight to empty metadata.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Called with the fetched metadata, or with TrackMetadata.empty(). It clears the task and
     * pending item at once, then posts the UI work to the handler so the dialogs change on the UI
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);

                    String shoutcastTrack = "";
                    // Non-empty metadata adds the stream title under the track title after two
                    // line breaks. It also builds status, listener, peak, max and bitrate lines. A
                    // status of 0 reads as offline, and any other value reads as online.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String EOL = System.getProperty("line.separator");
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + EOL + EOL + trackMetadata.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        int online = trackMetadata.status;
                        boolean isOnline = (online != 0);
                        int statusID = (isOnline) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastTrack = getString(statusID);
                        shoutcastTrack += EOL + getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        shoutcastTrack += EOL + getString(R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners);
                        shoutcastTrack += EOL + getString(R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners);
                        shoutcastTrack += EOL + getString(R.string.metadata_bitrate,
                                        trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastTrack;
                    // Artist, album and year are cleared, so those dialog sections stay hidden.
                    // The description comes from the item, and the scroll goes back to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                } // end run()
            }); // end Runnable()
        }
    } // end showTrackInfo()

    /**
     * If the options menu is not built yet, it only sets startProgressWhenActionReady, and
     * onCreateOptionsMenu expands the refresh item later.
     */
    private void showRefreshItem() {
        startProgressWhenActionReady = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenActionReady = true;
        }
    } // end showRefreshItem()

    /**
     * Collapses the refresh action view and clears any deferred request, so a later menu build
     * does not bring the spinner back.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    } // end hideRefreshItem()

    /**
     * Looks up the seek bar each time. When the service plays this playlist, it enables the bar,
     * sets its maximum to the track duration and shows both times, posting progressUpdater while
     * playing. Otherwise it resets to an idle "no track" state and redraws the list.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when none is showing or it reads "no track", so
                    // error text set by the receiver is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    String durationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } // end if track available
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist. The time text follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(newProgress);
                            }
                            String positionText = TimeFormatter.format(newProgress);
                            setCurrentTimeText(positionText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                }); // end OnSeekBarChangeListener
                changePlaybackIcons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                changePlaybackIcons(false);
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
    } // end updatePlaybackControls()

    /**
     * The manager reads the list from its static current-playlist slot, so the slot must be set
     * before the SAVE command is sent. The PLAYLIST_SAVED broadcast that follows takes no action
     * here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.aldetro.mohamedramadan.Audio554447.PlaylistManager.action.SAVE", null,
                this, Audio554447_PlaylistManager.class);
        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio554447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the time text visible again after stopping, so a stop during an invisible blink phase
     * does not leave it hidden. Nothing happens if the view was never looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
