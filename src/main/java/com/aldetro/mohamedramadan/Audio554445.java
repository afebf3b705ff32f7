/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek and mode changes to a bound AudioService, while that service's local
 * broadcasts update the seek bar, time labels, title and play/pause buttons. A second bound
 * AudioCacheService tracks downloads; once both bindings exist, CacheSyncTask checks each row's
 * cache record against files on disk and against the service's playback state. Loading, expanding
 * and saving the playlist go through Audio554445_PlaylistManager as started intents, and the
 * results come back as broadcasts handled by PlaylistManagerReceiver. onStart binds and registers,
 * and onStop saves, cancels, unbinds and unregisters, so the two must stay paired. Context-menu
 * rows also set ringtones after write-settings and storage permission checks, and open track-info
 * dialogs that survive rotation through saved instance state.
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
 * The activity is its own click, row-click and context-menu listener, so refreshList hands `this`
 * to the PlaylistAdapter three times. Its fields hold the two bound services, views that are
 * looked up lazily and cleared in onStop, and the dialog state that onSaveInstanceState writes out
 * and onCreate reads back.
 */
public class Audio554445 extends AndromoActivity
                          implements View.OnClickListener, 
                          PlaylistAdapter.ItemClickListener,
                          PlaylistAdapter.ContextMenuListener {
    /**
     * Every receiver below is registered on this in-process manager in onStart and removed in
     * onStop, so broadcasts only reach the activity between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds -1 until onCreate resolves it. Both share paths use it to name the app when they have
     * no track text.
     */
    int appNameResId = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the next refreshList or onServiceConnected that finds both a playlist and a
     * service starts track 0, then clears the flag. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Together with pendingItemIndex, this carries the ringtone kind (1 ringtone, 2 notification,
     * 3 alarm) and the row index across the permission dialog and the system settings screen. -1
     * in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Set before bindService is called, so onStop unbinds even when onServiceConnected has not yet
     * run for this start cycle.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * The cache binding's twin of bindRequested. onStop unbinds cacheConnection when either this
     * flag or cacheBound is set.
     */
    private boolean cacheBindRequested;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both tints begin with the same value and are replaced in applyThemeColors. Controls that are
     * on take activeTint, and shuffle or repeat indicators that are off take inactiveTint.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    private boolean serviceBound = false;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should be shown once the options menu exists.
     * showRefreshAction sets it only when refreshItem is still null, and it is saved across
     * rotation.
     */
    private boolean progressRunning=false;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen. It is saved with the
     * instance so the dialog is refilled after rotation, and the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on each blinkTimer tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Keeps the refresh menu item in onCreateOptionsMenu. When it is false, the item is removed
     * and refreshItem stays null.
     */
    private boolean needRefresh;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private int statusColor;
    private int rotationValue =     -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
     * of refreshList or onServiceConnected first has both a playlist and a service uses it, then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * Uri of the last live stream whose metadata lookup came back null. isNewBadHtml uses it so
     * the same stream is not queried again, and it is saved under the key "LastBad7Html". It is
     * volatile so a write made on another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * These trackInfo strings are the text that onPrepareDialog puts into dialog 2. showTrackInfo
     * fills them, and they are saved and restored with the instance so a reopened dialog shows the
     * same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info dialog 3 is fetching. If it is non-null after a rotation, onCreate
     * treats a lookup as in progress and the dialog's prepare step starts the lookup again.
     */
    AudioItem pendingItem;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied by a post in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    private AudioCacheInterface pendingCacheCallback;
    /**
     * The last text passed to setTrackTitle. Several handlers compare it with the no_track string
     * to decide whether the title line may be overwritten or cleared.
     */
    private String statusText;


    /**
     * One checker shared by every instance through a static field. isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = 
        new AndromoActivity.ParentReachability();

    /**
     * Created while the activity is being constructed, so it posts to the main thread. Metadata
     * callbacks use it to touch dialogs from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Returns false for a null uri and for the uri that failed last time. For example, with
     * lastBadHtml "s1", "s1" gives false and "s2" gives true, so only a different stream triggers
     * a network lookup.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    private static boolean enabled = true;

    /**
     * Resolution order is saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. readSavedShuffleMode falls back to SEQUENTIAL's name whenever preferences exist,
     * so the later branches are reached only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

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
     * Same resolution order as getShuffleMode: saved preference, then playlist, then service, then
     * OFF. The fallback branches run only when getPrefs yields null, because the stored read
     * already defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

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

    /**
     * Reads PLAYLIST_MODE, which setShuffleMode writes with name(). valueOf throws
     * IllegalArgumentException if the stored text matches no ShuffleMode constant, so the stored
     * spelling must follow any rename of the enum.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Reads REPEAT_MODE, which setRepeatMode writes with name(). valueOf throws if the text is not
     * a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;

        if (prefs != null) {
           result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
               Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Last step before setting a sound. The type (1 ringtone, 2 notification, 3 alarm) is also the
     * permission request code, so onRequestPermissionsResult can tell which kind to set. When
     * write access is already granted it sets the sound at once and clears the pending pair;
     * otherwise the pending fields carry the row until the permission result comes back.
     */
    private void checkStoragePermissionAndSet(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, 
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
            PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, the user first sees the explanation dialog, and
            // the real permission request happens only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(
                    R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, 
                        int which) {

                        // showConfirmDialog attaches this one listener to both buttons, so `which`
                        // picks the action. Only the positive button requests the permission, and
                        // any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // Passes the stored pendingRequestCode, which equals `type` here,
                                // so the result handler maps it back to the ringtone kind.
                                ActivityCompat.requestPermissions(
                                    Audio554445.this, 
                                    new String[]{ 
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE 
                                    }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                                // Fall through.
                            default :
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    // Dismissing the dialog with back or an outside tap also forgets the pending
                    // request, the same as Cancel.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {
                // With no rationale needed, the request goes out directly.
                // onRequestPermissionsResult then uses pendingItemIndex to finish.
                ActivityCompat.requestPermissions(this, 
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }

        } else {
            // Permission is already held: map the type to a RingtoneManager constant. Unknown
            // types fall to default and do nothing.
            switch (type) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default :
                    break;
            }
            // Cleared after the synchronous path so a later onActivityResult or permission result
            // cannot replay this request.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A playlist
     * built from the path and the current shuffle and repeat modes is published to the manager's
     * static slot before the service starts, so the manager finds it. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which also hides the refresh spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), Audio554445_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio554445/playlist_6";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        // The manager reads this list through setCurrentPlaylist, which is static, so it must be
        // set before startService below.
        Playlist expandedPlaylist = builder.build();
        Audio554445_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra(
            "com.aldetro.mohamedramadan.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio554445_track_files);

        intent.putExtra(
            "com.aldetro.mohamedramadan.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Audio554445_track_titles);

        intent.putExtra(
            "com.aldetro.mohamedramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Audio554445_track_descriptions);

        intent.putExtra(
            "com.aldetro.mohamedramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Audio554445_track_types);

        intent.putExtra(
            "com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", 
            "Audio554445_playlist.json");

        // Tells the manager to write the expanded result to the JSON file named above.
        // loadPlaylist later reads that same file.
        intent.putExtra(
            "com.aldetro.mohamedramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Requests the saved JSON playlist and passes maxAgeMillis through unchanged. onCreate passes
     * 0 while track info is shown or pending and 86400000 (24 × 60 × 60 × 1000, one day)
     * otherwise. PLAYLIST_NOT_LOADED comes back when loading fails, and the receiver answers it
     * with expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.action.LOAD", null, this, 
            Audio554445_PlaylistManager.class);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME", 
            "Audio554445_playlist.json");

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the mode to the activity's list and to the service's list separately. When switching
     * to SHUFFLE, the service list is reshuffled unless hasSameOrder reports that it already
     * matches the activity's freshly shuffled list; with no activity list it is always reshuffled.
     * The indicator and the stored preference follow, and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (! serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }

                } else {
                    serviceList.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode reads the new value straight after this
        // call.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service is updated through its setter and the activity's list by its field. Then the
     * indicator and the REPEAT_MODE preference follow, the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A null button is tolerated, because the controls come from a ViewStub that may not inflate.
     * SHUFFLE takes the active tint; SEQUENTIAL and any other value reset the plain shuffle icon
     * with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE :
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
       ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF :
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK :
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));

                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS :
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    int tint = ThemeUtils.resolveColor(this, 
                        R.attr.colorPrimary);

                    view.setColorFilter(tint);
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds share text as title plus a parenthesised list of whichever of artist, album and year
     * exist. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". The uri
     * is appended after a space when hasShareableUri, and a missing title falls back to the bare
     * uri. The result is always wrapped in the listening_to format, so a null item yields that
     * format with an empty argument.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = (item.title != null) ? item.title : "";

            if (title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Each present part after the first is preceded by ", ". Album "B" alone gives
                // "Song (B)", and artist plus album gives "Song (A, B)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;

                            if (haveYear) {
                                title += ", " + year;
                            }

                        } else if (haveYear) {
                            title += ", " + year;
                        }

                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;

                } else {
                    result = title;
                }

            } else {
                String uri = (item.uri != null) ? item.uri : "";

                if (uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Fills the track-info fields and opens dialog 2. It runs through the handler so it executes
     * on the main thread even when a lookup task calls it. Dialog 3, the progress dialog, is
     * removed first. Artist, album and year are blanked, so only the title, the stream statistics
     * and the description appear.
     */
    private void showTrackInfo(final AudioItem item, 
        final TrackMetadata metadata) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutCast = "";

                    // TrackMetadata.empty() is compared by identity as a sentinel for "no stream
                    // data". With it, the title is the item title and the statistics section stays
                    // empty, so onPrepareDialog hides it.
                    if (metadata != null && 
                        metadata != TrackMetadata.empty()) {

                        String newLine = System.getProperty("line.separator");

                        // A non-empty stream title is shown under the item title, separated by a
                        // blank line. For example, "Radio" and "Now: X" become "Radio\n\nNow: X".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + 
                                metadata.getStreamTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline, and any other value as online.
                        String status = getString(
                            metadata.status == 0 ? 
                            R.string.metadata_status_offline : 
                            R.string.metadata_status_online);

                        shoutCast = 
                            status + newLine + 

                            getString(
                            R.string.metadata_current_listeners, 
                            metadata.currentListeners, 
                            metadata.uniqueListeners) + newLine + 

                            getString(
                            R.string.metadata_peak_listeners, 
                            metadata.peakListeners) + newLine + 

                            getString(
                            R.string.metadata_max_listeners, 
                            metadata.maxListeners) + newLine + 

                            getString(
                            R.string.metadata_bitrate, 
                            metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Publishes the activity's playlist to the manager's static slot before starting the save,
     * because the manager reads the list from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.action.SAVE", null, this, 
            Audio554445_PlaylistManager.class);

        intent.putExtra("com.aldetro.mohamedramadan.PlaylistManager.extra.FILENAME",
            "Audio554445_playlist.json");

        Audio554445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A primaryColor of -1 means the color is taken from the toolbar theme's icon color. onCreate
     * passes -1 and onToolbarSwatchReady passes the swatch text color. When the theme attribute is
     * missing, -1 leaves activeTint unchanged. inactiveTint starts equal to activeTint and is
     * dimmed only when a toolbar theme exists.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, 
                R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getIconColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme));
                activeTint = primaryColor;
            }
        } else {
           activeTint = primaryColor;
        }
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveIconColor(
                ThemeUtils.createThemedContext(this, toolbarTheme), activeTint);
        }

        // Apply colors to the music controls.
        ImageView view = (ImageView) findViewById(R.id.play);

        // Each control is null-checked because the music-controls stub may not have inflated.
        // Playback buttons and time labels take the active tint, and the shuffle and repeat
        // indicators start with the inactive tint until their update methods run.
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * The same click handler serves OK and Cancel, so callers must switch on `which`. The cancel
     * handler covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener buttonClickHandler, 
        DialogInterface.OnCancelListener cancelHandler) {

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickHandler)
            .setNegativeButton(android.R.string.cancel, buttonClickHandler)
            .setOnCancelListener(cancelHandler)
            .create();

        dialog.show();
    }

    /**
     * Below API 23 there is no runtime write-settings gate, so this reports true. From 23 on it
     * reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Opens the system screen that grants this package write-settings access, using request code
     * 50. onActivityResult picks the pending type and row back up from the fields set here.
     * Dismissing the explanation dialog drops the pending pair instead.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog( getString(
            R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, 
                int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse(
                            "package:com.aldetro.mohamedramadan"));

                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE :
                        // Fall through.
                    default :
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. The grant is re-read rather than
        // taken from resultCode, because that settings screen's result code does not say whether
        // access was given.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once write-settings is granted, the flow continues to the storage check, which
                // may prompt again. Both pending values must still be set.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, 
                        pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one Toast instance, so a quick series of mode changes replaces the text on screen
     * instead of queueing several toasts.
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

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). The playback state
     * and current index are stored alongside. This goes to the activity's own preferences file,
     * separate from getPrefs, and restoreListScroll reads back only listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", 
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", 
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file in mode 0 (private) holds the shuffle and repeat modes. Any
     * component that opens the same name sees them, unlike the per-activity file that
     * saveListState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.aldetro.mohamedramadan.AudioActivity", 0);
    }

    /**
     * True only when the service is bound and its playlist isSamePlaylist as the activity's. Most
     * controls use this to decide between commanding the service and only moving the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Moves the local cursor, then gives the activity's playlist to the service and starts its
     * play action with the chosen index. trackTitleView is dropped so the next setTrackTitle finds
     * the view again. If the service is not bound yet, the same intent is bound, and
     * onServiceConnected refreshes the controls. A row that the adapter cannot resolve, or a
     * missing service, does nothing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, 
                this, audioService.getClass());

            intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);

            } else {
                refreshControls();
            }
        }
    }

    /**
     * Assumes telephony when there is no TelephonyManager and reports false only for
     * PHONE_TYPE_NONE. It hides the ringtone menu entry and blocks setting a ringtone on such
     * devices.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Records the text in statusText even when the view is missing, so the saved state and later
     * comparisons against no_track still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Setting a sound needs mounted external storage. Any other state, such as shared or removed,
     * fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it tests the
     * file at the path the cache service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && 
            fileName.length() > 0 && 
            new File(audioCacheService.getPath(fileName)).exists();
    }


    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any type other than the
     * three handled throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + 
                    String.valueOf(type));

        }
        return getString(resId);
    }

    /**
     * Validates in order: storage mounted, playlist present, index valid, not a live stream, and
     * for the ringtone type, a telephony device. Each failure toasts and returns. On success it
     * starts SetRingtoneService with the item, the playlist folder and the type; its outcome
     * broadcasts are registered to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int itemIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();

                return;
            }

            AudioItem item = null;

            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }

            if (item == null) {
                Toast.makeText(this, 
                    R.string.error_could_not_get_selected_item, 
                    Toast.LENGTH_LONG).show();

                return;
            }

            if (item.type.isLiveStream()) {
                String message = 
                    (getString(R.string.unable_to_set_live_stream, 
                    getRingtoneTypeName(type)));

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                String message = 
                    (getString(R.string.unable_to_set_ringtone_on_wifi));

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_FOLDER", 
                playlist.folder);
            intent.putExtra("com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);

        } else {
            String message = getString(
                R.string.unable_to_set_no_external_storage, 
                getRingtoneTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A raw AsyncTask that reads the activity through `audio` on a background thread and corrects
     * cache records. doInBackground returns Boolean true when any record changed, and
     * onPostExecute then repaints the list. startCacheSync creates it once both services are
     * bound, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio554445 audio;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] nothing) {
            boolean result = false;
            // The loop checks isCancelled on each pass so onStop's cancel ends the scan between
            // items.
            Playlist playlist = audio.playlist;

            if (playlist != null && audio.audioCacheService != null) {
                boolean online = NetworkUtils.isConnected();
                AudioService audioService = audio.audioService;

                if (audioService != null) {
                    // With a bound service, its current item is marked only if it belongs to this
                    // playlist; otherwise the empty sentinel matches no row.
                    boolean isCurrentPlaylist = 
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem;

                    if (isCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();

                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();

                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = 
                                    audio.audioCacheService.getItem(uri);

                                // A record marked cached whose file has vanished loses its cached
                                // flag. For example, a deleted "a.mp3" resets the flag to false
                                // and asks for a repaint.
                                if (cacheItem.cached) {
                                    boolean fileExists = 
                                        audio.cacheFileExists(cacheItem.fileName);

                                    if (! fileExists) {
                                        audio.audioCacheService.setItemFlag(uri, 
                                            false);
                                        result = true;
                                    }

                                } else {
                                    // A DOWNLOADED record not yet marked cached is flagged cached
                                    // when its file exists, or reset to NONE when it does not.
                                    // Either way the rows are repainted.
                                    if (cacheItem.state == 
                                        CacheItem.CacheState.DOWNLOADED) {

                                        boolean fileExists = 
                                            audio.cacheFileExists(cacheItem.fileName);

                                        if (fileExists) {
                                            audio.audioCacheService.setItemFlag(
                                                uri, true);

                                        } else {
                                            audio.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED downloads are restarted only while the network is
                                // connected, and only for downloadable, non-live items.
                                if (online && 
                                    state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && 
                                        ! item.type.isLiveStream()) {

                                        audio.audioCacheService.downloadSimple(
                                            item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || 
                                    state == CacheItem.CacheState.STREAMING) {

                                    if (! isCurrentPlaylist || ! isCurrentItem) {
                                        audio.audioCacheService.setItemState(
                                            uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves the record as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;

                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    audio.audioCacheService.setItemState(
                                        uri, state);
                                    result = true;

                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    audio.audioCacheService.setItemState(
                                        uri, state);
                                    result = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without an audio service only the file-existence checks run, because there
                    // is no playback state to copy.
                    int count = playlist.size();

                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = 
                                    audio.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists = 
                                        audio.cacheFileExists(cacheItem.fileName);

                                    if (! fileExists) {
                                        audio.audioCacheService.setItemFlag(uri, 
                                            false);
                                        result = true;
                                    }

                                } else if (cacheItem.state == 
                                    CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileExists = 
                                        audio.cacheFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        audio.audioCacheService.setItemFlag(uri, 
                                            true);

                                    } else {
                                        audio.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }

            }
            return Boolean.valueOf(result);
        }

        /**
         * Only when the scan was not cancelled and changed something is the adapter told to
         * repaint. A missing recycler or adapter skips this.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean booleanResult = (Boolean) result;

            if (! isCancelled() && booleanResult.booleanValue() && 
                audio.recycler != null) {

                RecyclerView.Adapter adapter = audio.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554445_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 leaves the controls' background as it is. The text color always goes to
     * applyThemeColors, where -1 again means the theme is looked up.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            statusColor = color;
            LinearLayout layout = 
                (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(statusColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Scrolls to the row saved by saveListState, defaulting to 0. Without a layout manager nothing
     * happens.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Turns service broadcasts into UI changes. Every broadcast is ignored while the service is
     * playing some other playlist, so another screen's playback never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.aldetro.mohamedramadan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = 
                    intent.getStringExtra("com.aldetro.mohamedramadan.extra.STATE");

                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws for anything else.
                AudioService.PlaybackState state = 
                    AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Paused shows the play button and starts the blinking of the current time.
                    // Playing and Preparing stop the blinking and show pause.
                    case Paused :
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing :
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing takes the service's now-playing text and resets the position to
                    // zero before the new track reports its first position.
                    case Preparing :

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and the time. The title is cleared only when it held
                    // a real title, so the no_track text stays in place.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && 
                            ! statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");

                        }
                        break;

                    default :
                        break;
                }

                // Rows are repainted on every state change, so the adapter can redraw the current
                // row's indicator.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only if seekBar was already found. onStop nulls it, and
                // refreshControls looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.aldetro.mohamedramadan.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action)) {

                String title = intent.getStringExtra(
                    "com.aldetro.mohamedramadan.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A real text that arrives while the service is
                // Stopped is blanked if a real title is already shown. For example, with
                // statusText "Song A" and state Stopped, the title becomes "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);

                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playerState = 
                            audioService.getPlaybackState();

                        if (playerState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && ! statusText.equals(
                                    getString(R.string.no_track))) {

                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);

            } else if (! "com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED".equals(action) && 
                "com.aldetro.mohamedramadan.broadcast.ERROR".equals(action)) {

                // ERROR broadcasts show their message in the title line. A null message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra(
                    "com.aldetro.mohamedramadan.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the manager's results. Loaded and expanded lists replace the activity's playlist
     * while keeping the current shuffle and repeat modes and staying in step with the service. A
     * failed load starts an expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Carries the service's position into a freshly loaded list before giving it to the
         * service. When the service holds a different object that is the same playlist, the
         * service list's current index is kept if it still points at the service's current item;
         * otherwise the item is searched by identity, then by uri. When the service plays an
         * unrelated playlist, the method returns and leaves it alone.
         */
        private void syncWithService(Playlist expansion) {
            if (audioService != null && expansion != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.validate();

                    if (! servicePlaylist.equals(playlist)) {
                        if (! servicePlaylist.isSamePlaylist(expansion)) {
                            return;
                        }
                        int newCurrentIndex = servicePlaylist.getCurrentIndex();

                        // An index of -1, or an index whose item differs from the service's
                        // current item, means the two lists are out of step, so the lookups below
                        // recompute it.
                        if (newCurrentIndex == -1 || ! AudioItem.areSame(
                            servicePlaylist.getItem(newCurrentIndex), 
                            audioService.getCurrentItem())) {

                            // Playlists do not appear to be synchronized.
                            AudioItem serviceItem = audioService.getCurrentItem();

                            if (serviceItem != null) {
                                newCurrentIndex = expansion.indexOf(serviceItem);

                                if (newCurrentIndex == -1) {
                                    newCurrentIndex = 
                                        expansion.indexOfUri(serviceItem.uri);
                                }

                            } else {
                                newCurrentIndex = -1;
                            }
                        }

                        // An index that matches nothing (-1) leaves the new list's cursor where it
                        // was.
                        if (expansion.isValidIndex(newCurrentIndex)) {
                            expansion.setCurrentIndex(newCurrentIndex);
                        }
                    }
                    // Copies the playback state so the new list reports the same state as the
                    // playing one.
                    expansion.playbackState = audioService.getPlaybackState();
                }
                // Reached when the service has no list, holds this same list, or holds an
                // equivalent one. In each case the service adopts the new list from index 0.
                audioService.setPlaylist(expansion);
                audioService.startIndex = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                action)) {

                boolean changePlaylist = true;

                // Because && binds tighter than ||, this reads: no service, or the service holds a
                // non-null list that is a different playlist. For example, a bound service with a
                // null list leaves changePlaylist true.
                if (audioService == null || 
                    audioService.getPlaylist() != null && 
                    ! audioService.getPlaylist().isSamePlaylist(playlist)) {

                    changePlaylist = false;
                }

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = 
                    Audio554445_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again straight away, so the modes just applied
                    // reach the JSON file.
                    savePlaylist();

                    // A true changePlaylist implies the service is non-null, as computed above.
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();

                    // A paused playback of this list resumes the blinking, matching the Paused
                    // branch in AudioServiceReceiver.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                action)) {

                // A failed load falls back to expanding from resources, and that expansion saves
                // the result for the next load.
                expandPlaylist();

            } else if ("com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                action)) {
                boolean changePlaylist = true;

                if (audioService == null || 
                    audioService.getPlaylist() != null && 
                    ! audioService.getPlaylist().isSamePlaylist(playlist)) {

                    changePlaylist = false;
                }
                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist listFromPlaylistManager = 
                    Audio554445_PlaylistManager.getCurrentPlaylist();

                if (listFromPlaylistManager != null) {
                    playlist = listFromPlaylistManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                hideRefreshAction();

            } else if (! "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                action) && 
                "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.ERROR".equals(
                action)) {
                // Get status from PlaylistManager.
                String statusFromPlaylistManager = intent.getStringExtra(
                    "com.aldetro.mohamedramadan.PlaylistManager.extra.STATUS");

                // STATUS must name a PlaylistStatus constant, because valueOf throws otherwise.
                // Only ERROR_EXPANDING changes the UI.
                if (statusFromPlaylistManager != null) {
                    PlaylistStatus status = 
                        PlaylistStatus.valueOf(statusFromPlaylistManager);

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

    /**
     * When the service connects, the activity takes the service reference from the binder, shows
     * the current state, and reconciles playlists. An empty service gets this list; an equivalent
     * one is adopted as the activity's own, so the cursor and order come from the service. A
     * pending autoplay is then run, and cache sync starts if the cache service is also bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, 
            IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;

            // The reference's get() can yield null, which is why the steps below check
            // audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null && isPlayingCurrentPlaylist() && 
                audioService.getPlaybackState() == 
                AudioService.PlaybackState.Paused) {

                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service list receives the activity's list without auto-play. A
                // service holding some other non-empty playlist is left alone.
                if (servicePlaylist == null ||  
                    servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy of the same playlist.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0; 
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = 
                        (PlaylistAdapter) recycler.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A specific autoplay track takes precedence over the generic pendingAutoPlay,
                // which would start track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the activity keeps its reference and asks it to save and
     * then merge and delete the two named cache files, in that order, before starting the cache
     * sync. Disconnecting drops any pending cache callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, 
            IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.save("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio554445_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheCallback = null;
        }
    };

    /**
     * Checks the rows' cache states once both services are bound.
     */
    private void startCacheSync() {
        // Runs at most once per start cycle: the task field is cleared only in onStop. Both
        // bindings must be live, because the task reads both services.
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each tick inverts the current-time label's visibility. Paused handlers start it, and
     * stopBlinking stops it and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);

                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    /**
     * Repeats every 1000 ms by re-posting itself on the seek bar while the service reports
     * playing, and stops once it does not. A position of -1 is written to the bar as-is while the
     * label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again and shows the state of one of two worlds. If the service plays
     * this playlist, it enables seeking, copies the duration, position and title, schedules
     * progressUpdater and sets play or pause. Otherwise it disables the bar and resets the times,
     * the title (to no_track) and the blinking. Without a seek bar in the layout, nothing changes.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title is empty or no_track, so an error or status message
                    // already shown survives.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00". For example, 125000 is formatted by
                    // TimeFormatter for the total label.
                    setTotalTime(duration != -1 ? 
                        TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, 
                        int progress, boolean fromUser) {

                        // Only drags by the user seek, and only when the service plays this list.
                        // The time label still follows the drag in the other case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // This return skips the reset below, which belongs only to the not-this-playlist
                // case.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been found by setCurrentTime, so an early call leaves
     * the timer running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Clears the pending lookup and removes the progress dialog through the handler, so it is safe
     * to call from a lookup callback.
     */
    void removeStatusDisplay() {
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                }
            });
        }
    }

    /**
     * A playing state is forced to false unless the service plays this list, so exactly one of
     * play or pause is visible and another list's playback never shows pause here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as its three listeners, and afterwards only
     * swaps in the new list, then restores the scroll. A pending autoplay fires only when the
     * service is stopped, or paused on a different playlist. The flags are cleared either way, so
     * launching with AutoPlayTrack starts playback at most once.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter a = recycler.getAdapter();

        if (a == null) {
            a = new PlaylistAdapter(this, this, this, playlist, 
                R.layout.audio_list_row_audio554445);

            recycler.setAdapter(a);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) a;

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = 
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || 
                    (audioService.isPaused() && ! playlistMatch)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;

            } else if (pendingAutoPlay) {
                boolean playlistMatch = 
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || 
                    (audioService.isPaused() && ! playlistMatch)) {

                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * A null result marks the uri as failed and closes the progress dialog. The empty sentinel
     * shows the dialog without clearing a failure mark. Real metadata clears the mark and shows
     * it.
     */
    void handleMediaItemMetadata(AudioItem item, 
        TrackMetadata metadata) {

        infoTask = null;
        pendingItem = null;

        if (metadata == null) {
            lastBadHtml = item.uri;
            removeStatusDisplay();

        } else if (metadata == TrackMetadata.empty()) {
            showTrackInfo(item, metadata);

        } else {
            lastBadHtml = null;
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Before the menu exists
     * it only sets progressRunning, which onCreateOptionsMenu turns into a call here once
     * refreshItem is set.
     */
    private void showRefreshAction() {
        boolean setProgressSource = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            setProgressSource = false;
        }
        progressRunning = setProgressSource;
    }

    /**
     * Collapses the spinner if the item exists, and always clears the deferred flag so a later
     * menu creation does not show it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * onCreate inflates the controls stub and wires the buttons, sets up the list, and restores
     * the dialog and refresh state from the bundle. It then either asks the manager to load the
     * playlist, builds it directly from resources, or, when the manager is already busy, waits for
     * its broadcast. Theme colors are applied last, once the control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554445_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's id off the inflated root. An inflation that returns null
            // hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        // Unlike the buttons, the recycler is required: it is used without a null check here and
        // in several handlers.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AccentColors.getAppNameResId(this);
        }
        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner and refresh flags are restored so onCreateOptionsMenu can show the
            // spinner again while the manager is still working.
            progressRunning = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false; 

        // When the manager is already busy, for example after a rotation during a load, a second
        // request is not sent; the result will arrive as a broadcast.
        boolean managedStatus = 
            Audio554445_PlaylistManager.isLoading(this);

        // The playlist manager is not loading, so it is decided here whether the list needs
        // expanding.
        if (! managedStatus) {
            playlistExpandable = Playlist.isExpandable(this, 
               R.array.Audio554445_track_types, 
               R.array.Audio554445_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A track-info dialog that is open or pending forces a maxAge of 0. Otherwise
                // 86400000 ms (one day) is passed.
                long maxAge = showingTrackInfo || gettingInfo ? 0 : 
                    86400000L;

                loadPlaylist(maxAge);

            } else {
                // Lists that do not need expanding are built straight from the four resource
                // arrays and shown at once, with no trip through the manager.
                Playlist.PlaylistExpander builder = 
                    new Playlist.PlaylistExpander(this);
                builder.path = "Audio554445/playlist_6";

                Playlist.PlaylistExpander withTracks = builder.withResources(
                    this, 
                    R.array.Audio554445_track_files, 
                    R.array.Audio554445_track_titles, 
                    R.array.Audio554445_track_descriptions,
                    R.array.Audio554445_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerName = getClass().getName();

                playlist = withTracks.build();
                refreshList();
            }

        } else {
            // After a rotation the flags come from the bundle. Only a fresh start recomputes them,
            // and needRefresh then follows expandability.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554445_track_types, 
                    R.array.Audio554445_track_files);

                needRefresh = playlistExpandable;
            }

            // Asked again rather than reusing managedStatus, because the manager may have finished
            // in the meantime.
            if (Audio554445_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotationValue = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while a metadata lookup runs. Dialog 2 is the
     * track-info view, kept in trackInfoView for onPrepareDialog and for saving its scroll offset.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 3 :
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and forgets the item,
                        // so no info dialog appears afterwards.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2 :
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, 
                    null);

                AlertDialog.Builder builder = 
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, 
                            int which) {

                            // Clearing the flag on OK or cancel stops onSaveInstanceState from
                            // reopening the dialog after the next rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                result = builder.create();
                break;

            default :
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Writes every key onCreate reads back. The info dialog's scroll offset is taken from the live
     * ScrollView only while the dialog is showing; otherwise the earlier trackInfoScrollY is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);

        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", 
            trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", 
            progressRunning);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked true just before a configuration change retains the instance, and cleared again
        // in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles only expandable lists with the manager's stored status: EXPANDED re-expands,
     * SAVED reloads with a one-day maxAge (86400000 ms), and any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio554445_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the playback cursor while the list is still laid out, so
        // restoreListScroll can return to it.
        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override 
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is promoted to an always-visible action with its icon, or removed. Refresh stays only
     * while needRefresh holds, and a deferred spinner is shown now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshAction();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode every time the menu opens, so toggles
        // made with the indicator buttons are reflected.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Only SEQUENTIAL checks the "off" entry; any other shuffle mode checks "on".
                int refId = mode == Playlist.ShuffleMode.SEQUENTIAL ? 
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                
                item = subMenu.findItem(refId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int refId;

                switch (mode) {
                    case ONE_TRACK :
                        refId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        refId = R.id.repeat_mode_all;
                        break;

                    case OFF :
                        // Fall through
                    default :
                        refId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(refId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices count as handled only when a playlist exists. Shuffle choices leave handled
     * false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh :
                // The scroll position is saved before the list is rebuilt, so it survives the
                // refresh.
                saveListState();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track :
                Toast.makeText(this, getString(R.string.no_current_track), 
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default :
                break;

            // Case order does not matter in a switch, so this branch after default still matches
            // R.id.share. The share text prefers the service's now-playing text plus a shareable
            // uri. Otherwise it uses formatNowPlaying on the activity's current item, and it falls
            // back to the app name.
            case R.id.share : {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && 
                        ! title.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }

                } else if (playlist != null && 
                    playlist.getCurrentIndex() != -1) {

                    AudioItem item1 = playlist.getCurrentItem();
                    message = formatNowPlaying(item1);
                }

                // Only the service branch can leave the message empty, for example when the
                // service has a track but neither title nor shareable uri.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, 
                        AccentColors.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list. Prev
     * and next go through the service only when it plays this list; otherwise they move the local
     * cursor and repaint the rows without starting playback. Shuffle toggles, and repeat cycles
     * through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPlayAction(), 
                        null, this, service.getClass());

                    intent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", 
                        playlist != null ? playlist.getCurrentIndex() : 0);

                    // The player type extra is fixed at 0, the same value onStart and the
                    // download-and-play intent send.
                    intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    AudioService service = audioService;
                    startService(new Intent(service.getStopAction(), null, 
                        this, service.getClass()));
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    AudioService service = audioService;
                    startService(new Intent(service.getPauseAction(), null, 
                        this, service.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService service = audioService;
                    startService(new Intent(service.getPreviousAction(), null, 
                        this, service.getClass()));

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recycler.getAdapter();

                        if (a != null) {
                            a.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService service = audioService;
                    startService(new Intent(service.getNextAction(), null, 
                        this, service.getClass()));

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recycler.getAdapter();

                        if (a != null) {
                            a.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is treated as on, so the toggle turns it off.
                if (getShuffleMode() == 
                    Playlist.ShuffleMode.SEQUENTIAL) {

                    String activeMessage = getString(
                        R.string.audio_shuffle_is_on);

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, activeMessage);
                    
                } else {
                    String activeMessage = getString(
                        R.string.audio_shuffle_is_off);

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        activeMessage);
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF :
                        String activeMessage = getString(
                            R.string.repeating_current_song);

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            activeMessage);
                        break;

                    case ONE_TRACK :
                        activeMessage = getString(
                            R.string.repeating_all_songs);

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            activeMessage);

                        break;

                    case ALL_TRACKS :
                        activeMessage = getString(
                            R.string.repeat_is_off);

                        setRepeatMode(Playlist.RepeatMode.OFF, activeMessage);
                        break;

                    default :
                        break;
                }
            }
        }
    }

    /**
     * Binds both services (BIND_AUTO_CREATE creates them if needed) and registers the three
     * receivers, each at most once per start cycle. The bind flags are set before bindService so
     * onStop can always undo the bind. refreshControls at the end shows either the held service's
     * state or the reset no-track view until the connection callback refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.aldetro.mohamedramadan.audio.action.START", null, 
                this, AudioService.class);

            intent.putExtra("com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);
            // Binding with the START action creates the service without issuing a play command.
            // Playback starts only through startService calls elsewhere.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (! cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles, including TRACK_CHANGED,
            // which the receiver does not act on.
            IntentFilter audioIntentFilter = new IntentFilter(
                "com.aldetro.mohamedramadan.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction(
                "com.aldetro.mohamedramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");

            audioIntentFilter.addAction(
                "com.aldetro.mohamedramadan.broadcast.POSITION_CHANGED");

            audioIntentFilter.addAction(
                "com.aldetro.mohamedramadan.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.aldetro.mohamedramadan.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, 
                    audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                "com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_SET");

            ringtoneIntentFilter.addAction(
                "com.aldetro.mohamedramadan.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, 
                    ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistIntentFilter.addAction(
                "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistIntentFilter.addAction(
                "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistIntentFilter.addAction(
                "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistIntentFilter.addAction(
                "com.aldetro.mohamedramadan.Audio554445.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, 
                    playlistIntentFilter);
            }
        }
        refreshControls();
    }

    /**
     * Mirrors onStart in reverse. It saves an expandable list unless the manager is already
     * saving, cancels the cache scan, unbinds whichever service was bound or requested, and
     * unregisters the receivers. It also drops the cached views so the next start finds them
     * again. audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio554445_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when a bind was requested keeps unbindService from throwing for a
        // connection that was never registered.
        if (cacheBound || cacheBindRequested) {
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

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * For dialog 2, each section's heading, line and text are shown when its value is non-empty
     * and hidden otherwise, and the saved scroll offset is reapplied after layout. For dialog 3,
     * this starts the metadata lookup for pendingItem, choosing a stream, asset or remote task by
     * item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View lineView;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    textView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && 
                    trackInfoDescription.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = 
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    // Posted so the scroll happens after the description has been
                                    // laid out; scrolling earlier would clamp to the old content
                                    // height.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // With no item to look up, the failure runnable is posted instead and no task starts.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Audio554445TrackInfoFailureRunnable(this));
                }
                return;
            }
            final AudioItem item = pendingItem;

            // Live streams are queried only when their uri differs from the last failure. A repeat
            // of the failed uri opens the dialog at once with the empty sentinel.
            if (pendingItem.type.isLiveStream()) {
                if (isNewBadHtml(pendingItem.uri)) {
                    pendingItem = item;

                    StreamInfoTask streamTask = new StreamInfoTask(new Audio554445TrackLoadListener(this, item));
                    infoTask = streamTask;
                    streamTask.execute(item.uri);

                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }

            } else {
               pendingItem = item;

                TrackInfoCallback listener = new Audio554445TrackInfoReceiver(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // Asset names are prefixed with the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses
                        // the uri alone.
                        if (folder != null && ! "".equals(folder)) {
                            folder += "/";
                            fileName = folder + fileName;
                        }
                        assetTask.execute(getAssets().openFd(fileName));

                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio554445TrackInfoFallbackRunnable(this, item));
                        }
                    }

                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Cancels any lookup still running and stops the blink timer before the activity goes away.
     * Dropping audioService stops later callbacks from using the stale reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The request code equals the ringtone type set in checkStoragePermissionAndSet. Only a first
     * result of GRANTED sets the sound, using pendingItemIndex. The pending pair is cleared
     * afterwards in every case, so a denial ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
        String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0) { 
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, 
                            RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2 :
                if (grantResults.length > 0) { 
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, 
                            RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3 :
                if (grantResults.length > 0) { 
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, 
                            RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, 
                    grantResults);

                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Negative indexes come from rows without a valid position and are ignored. Any other row
     * starts playing right away.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * In every entry the group id picks the action and the item id carries the row index, which
     * onContextItemSelected reads back. Groups 6 (info), 1 (ringtone, telephony devices only), 2
     * (notification), 3 (alarm) and 4 (share) depend on the enable flags. Playback and cache
     * entries are added only for a resolvable item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, 
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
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
    private void addPlaybackAndCacheItems(ContextMenu menu, int index, AudioItem item) {
        // Play (group 14) is always offered. Pause (16) and stop (17) appear only for the
        // service's current row of this list while it plays or is not stopped. Restart (18) needs
        // the current row or an existing cache record. Downloadable non-live items then get delete
        // (19) when cached, cancel (13) while queued or downloading, or else download-and-play
        // (11) and download (12).
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        // Short-circuiting makes `current` true only with a bound service, so the audioService
        // calls below cannot see null.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);

        if (current && audioService.isPlaying()) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }

        if (current && ! audioService.isStopped()) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Rows with no cache record use the empty sentinel, so the download choice below falls to
        // the last branch.
        CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri)
            ? audioCacheService.getItem(item.uri) : CacheItem.empty();

        // && binds tighter than ||: the condition is the current row, or a cache record that
        // exists for this uri.
        if (current || audioCacheService != null && audioCacheService.hasItem(item.uri)) {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }

        if (item.isDownloadable() && ! item.type.isLiveStream()) {
            if (cacheItem.cached) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete);

            } else if (audioCacheService != null && 
                (cacheItem.state == CacheItem.CacheState.QUEUED || 
                cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {

                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The item id is the row index set in onCreateContextMenu, and -1 means no row. Each handled
     * group returns true. Unknown groups and rowless items go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        Intent intent = null;

        if (id != -1) { 
            switch (item.getGroupId()) {
                // Setting pendingItem and showing dialog 3 makes onPrepareDialog start the lookup,
                // and its result later replaces the dialog with dialog 2.
                case 6 :
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);

                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Each sound kind first needs write-settings access, which may open the system
                // screen, and then storage permission. Both steps keep the row in the pending
                // fields.
                case 2 :
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, id);

                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3 :
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, id);

                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 1 :
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, id);

                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 4 :
                    if (shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(id);

                            if (sharedItem != null) {
                                String message = formatNowPlaying(sharedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, 
                                        (AccentColors.getAppName(this, 
                                        this.appNameResId)));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);

                            } else {
                                String message = 
                                    getString(R.string.error_could_not_get_selected_item);

                                Toast.makeText(this, message, Toast.LENGTH_LONG).
                                    show();
                            }

                        } else {
                            String message = 
                                getString(R.string.error_no_playlist);

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 14 :
                case 15 :
                    playTrack(id);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Downloads a track and asks for it to play when done. The cache service gets a
                // PendingIntent that plays this row through AudioService with the playlist id, the
                // manager prefix and the title, plus a nested PendingIntent that reloads the
                // playlist JSON first. Each PendingIntent uses a fresh code from
                // RequestCodes.next(), so a later request does not match and replace an earlier
                // one.
                case 11 :
                    if (this.playlist != null) {
                        final AudioItem cacheItem = this.playlist.getItem(id);

                        if (cacheItem != null && cacheItem.isDownloadable() && 
                            ! cacheItem.type.isLiveStream()) {

                            int requestCode = RequestCodes.next();
                            Playlist list = this.playlist;
                            String title = cacheItem.title;

                            Intent svcIntent = 
                            new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", 
                            null, this, AudioService.class);
                            svcIntent.putExtra("com.aldetro.mohamedramadan.extra.TRACK_INDEX", id);
                            svcIntent.putExtra(
                                "com.aldetro.mohamedramadan.extra.PLAYER_TYPE", 0);

                            if (list != null) {
                                svcIntent.putExtra("com.aldetro.mohamedramadan.extra.PLAYLIST_ID", 
                                    list.id);
                            }
                            svcIntent.putExtra(
                                "com.aldetro.mohamedramadan.extra.PLAYLIST_MANAGER_PREFIX", 
                                Audio554445_PlaylistManager.getActionPrefix());

                            if (title != null && ! title.isEmpty()) {
                                svcIntent.putExtra("com.aldetro.mohamedramadan.extra.TITLE", 
                                    title);
                            }

                            Intent managerIntent = 
                                Audio554445_PlaylistManager.createLoadIntent(this, 
                                "Audio554445_playlist.json");

                            PendingIntent playlistIntent = 
                                PendingIntent.getService(this, RequestCodes.next(), 
                                managerIntent, 0);

                            svcIntent.putExtra(
                                "com.aldetro.mohamedramadan.extra.PLAYLIST_LOAD_INTENT", 
                                playlistIntent);

                            PendingIntent trackIntent = 
                                PendingIntent.getService(this, requestCode, 
                                svcIntent, 0);

                            if (trackIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent carries the same uri and autoplay intent to a
                                // started instance.
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, 
                                        true, trackIntent);

                                } else {
                                    Intent serviceIntent = new Intent(
                                        "com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", 
                                        null, getApplicationContext(), 
                                        AudioCacheService.class);
                                    serviceIntent.putExtra(
                                        "com.aldetro.mohamedramadan.extra.FROM_URI", 
                                        cacheItem.uri);
                                    serviceIntent.putExtra(
                                        "com.aldetro.mohamedramadan.extra.AUTOPLAY", true);

                                    serviceIntent.putExtra(
                                        "com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT", 
                                        trackIntent);
                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, 
                                    R.string.error_unable_to_start_audio_service, 
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with no autoplay, through the bound service or a started DOWNLOAD
                // intent with AUTOPLAY false. Live and non-downloadable items are skipped.
                case 12 :
                    if (this.playlist != null) {
                        AudioItem queuedItem = this.playlist.getItem(id);

                        if (queuedItem != null && queuedItem.isDownloadable() && 
                            ! queuedItem.type.isLiveStream()) {

                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                    "com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.aldetro.mohamedramadan.extra.FROM_URI",
                                    queuedItem.uri);
                                serviceIntent.putExtra(
                                    "com.aldetro.mohamedramadan.extra.AUTOPLAY", false);
                                startService(serviceIntent);

                            } else {
                                audioCacheService.downloadSimple(queuedItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without it the choice does nothing.
                case 13 :
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem flushedItem = this.playlist.getItem(id);

                        if (flushedItem != null) {
                            audioCacheService.cancelDownload(flushedItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a started DELETE
                // intent when the service is not bound.
                case 19 :
                    if (this.playlist != null) {
                        AudioItem removedItem = this.playlist.getItem(id);

                        if (removedItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                    "com.aldetro.mohamedramadan.AudioCache.action.DELETE", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.aldetro.mohamedramadan.extra.FROM_URI", 
                                    removedItem.uri);
                                startService(serviceIntent);

                            } else {
                                audioCacheService.delete(removedItem.uri);
                            }
                        }
                    }
                    break;

                // Group 16 pauses, and group 17 stops, only when the service holds this list and
                // id is its current index.
                case 16 :
                    // Pause is sent only when the service plays this playlist and the row is its
                    // current index. The startIndex reset and the auto-play off mirror the other
                    // service commands.
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrentTrack =
                            this.playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isCurrentTrack) {
                            isCurrentTrack = 
                                this.playlist.isCurrentIndex(id);
                        }

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = 
                                new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17 :
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(id)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = 
                            new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    break;

                // For the service's current row, restart seeks to 0 and zeroes the cached size.
                // For any other row with a cache service it only zeroes the size. Rows are
                // repainted only when something changed.
                case 18 :
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(id)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                    playlist.getUri(id), 0);
                            }
                            changed = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                playlist.getUri(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter a = recycler.getAdapter();

                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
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
}
