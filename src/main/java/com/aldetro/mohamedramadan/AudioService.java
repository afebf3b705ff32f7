/*
 * Bound and started service that plays a playlist one track at a time on a single MediaPlayer.
 * Start commands drive play, pause, stop, previous and next. A play may first fire a PendingIntent
 * so that a playlist manager loads the wanted playlist, and the result comes back through the
 * static onPlaylistLoaded hook on the main thread. prepare picks the data source, prepareAsync
 * completes in onPrepared, and completion advances the playlist. Every state change is mirrored
 * into the playlist, broadcast locally and moves the service into or out of the foreground.
 */
package com.aldetro.mohamedramadan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks, one MediaPlayer at a time: screens bind it to read its state and
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every change goes out as a local
 * broadcast; while a track is preparing or playing the service is in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing also covers a play that is waiting for its playlist to load.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.aldetro.mohamedramadan.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms. */
    public int startIndex;
    /** Whether the service may resume playback on its own (after losing audio focus for a while). */
    private boolean autoPlay;
    /** Whether the current pause came from losing audio focus. */
    private boolean pausedForFocus;

    /**
     * onPlaylistLoaded posts to this handler, so the worker thread's result is handled on the main
     * thread, like the start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. It guards every call that needs a
     * prepared player: duration, position, seek and resume.
     */
    private boolean prepared;
    /**
     * Set in prepare when no existing cached file is found, in which case the track plays from its
     * URL.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText = "";
    /** A PLAY that waits for its playlist manager to load the playlist with this id. */
    private String pendingPlaylistId;
    /**
     * The track index to play once the pending playlist has loaded; -1 or another invalid index
     * falls back to the playlist's current track in playIndex.
     */
    private int pendingIndex;

    /**
     * Hears the playlist manager's not-loaded and error broadcasts. It acts only while a load is
     * still pending, turning that load into an error that stops the service.
     */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                error(getString(R.string.error_no_playlist));
            }
        }
    };

    /**
     * Called by a playlist manager's worker thread after it loaded a playlist: a PLAY waiting for
     * it now plays, and a stopped service holding the same playlist takes the fresh copy.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted because the caller is a worker thread, and instance is read once so the same
            // service object gets the call.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager after expanding the given (not yet expanded) playlist. Nothing
     * to do: the screen hands the expanded playlist over with setPlaylist.
     */
    static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so onPlaylistLoaded drops results that arrive with no
        // running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailedReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, so nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // Previous and next are ignored without a non-empty playlist. Otherwise the playlist
            // moves and its new current item is prepared, and onPrepared starts it even if the
            // service was paused.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                prepare(playlist.getCurrentItem());
            }
        }
        // Not sticky: if the process is killed, the service is not recreated to resume playback.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist only; what is playing goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // Does not touch currentItem or the player; the new playlist's playbackState is only
        // updated at the next setState.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms; -1 with no prepared track or for a live stream. */
    public int getDuration() {
        // The player is only queried when prepared, because a released or still-preparing player
        // gives no valid duration.
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** In ms; -1 with no prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean hasTrack() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void seekTo(int ms) {
        if (prepared && !currentItem.type.isLiveStream()) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these getters report OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or first has the playlist manager load the playlist
     * named by PLAYLIST_ID when the service holds another one.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is needed only when both the id and the load intent are given and the held
        // playlist differs. For example, while holding playlist "a", a PLAY for "b" comes here,
        // while a PLAY for "a" plays directly.
        if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
            // A repeated PLAY for the playlist that is still loading is dropped, so the load is
            // not started again.
            if (id.equals(pendingPlaylistId) && state == PlaybackState.Preparing) {
                return;
            }
            // The old track is released first, so nothing keeps playing while the other playlist
            // loads.
            releasePlayer();
            pendingPlaylistId = id;
            pendingIndex = index;
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (prefix != null) {
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Unregistered before registering, so that a second pending load does not leave
                // the receiver registered twice with old filters.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailedReceiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(loadFailedReceiver, filter);
            }
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The given title fills the notification until a track is prepared.
            setNowPlayingText(title != null ? title : "");
            setState(PlaybackState.Preparing);
            try {
                // The manager's answer comes back through onPlaylistLoaded or through the
                // load-failed receiver.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                error(getString(R.string.error_no_playlist));
            }
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index, such as -1 from a PLAY without TRACK_INDEX, uses the playlist's
        // current index, advancing first if that index is invalid too.
        if (!playlist.isValidIndex(index)) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // A request for the track already playing or preparing does nothing. From pause it
        // resumes, or it returns to Preparing so that onPrepared starts the track.
        if (item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    start();
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(item);
    }

    /**
     * Prepares the item's audio: an asset in the playlist's folder, else its downloaded copy in
     * the screens' download cache, else its URL.
     */
    private void prepare(AudioItem item) {
        // Releasing first resets prepared, streaming and currentItem, and they are then set again
        // for the new item.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off during playback.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder, and an empty folder means the
                // asset root. For example, folder "music" with uri "a.mp3" opens "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                // The descriptor's offset and length select the asset inside the packaged file,
                // and it may be closed once setDataSource returns.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Cached copies are looked up in the map published as audio_cache.dat. A missing
                // map, an uncached entry or a deleted file all fall back to streaming the URL.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
                streaming = path == null || !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
            }
            // Asynchronous, so onPrepared or onError reports the outcome later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error(getString(R.string.unable_to_play, item.title));
        }
    }

    private void start() {
        ((AudioManager) getSystemService(AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        pausedForFocus = false;
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only a playing player is paused. A preparing one just becomes Paused, and onPrepared
        // then does not start it.
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, though a bound screen keeps it alive until it
        // unbinds.
        stopSelf();
    }

    /** Stops and reports the message. */
    private void error(String message) {
        // Stop runs first, so receivers of the error have already seen the Stopped state.
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void playlistLoaded(Playlist loaded) {
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            // A PLAY that was paused while its playlist loaded stays paused: playIndex sets
            // Preparing, which is put back to Paused so that onPrepared does not start the track.
            boolean paused = state == PlaybackState.Paused;
            playIndex(pendingIndex);
            if (paused && state == PlaybackState.Preparing) {
                setState(PlaybackState.Paused);
            }
        } else if (state == PlaybackState.Stopped && loaded.isSamePlaylist(playlist)) {
            playlist = loaded;
        }
    }

    /** Ends the current track, if any. */
    private void releasePlayer() {
        // The flags and currentItem are reset before the release, so getters never use a released
        // player.
        prepared = false;
        streaming = false;
        currentItem = AudioItem.empty();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so that the playlist's holders can read the state too.
            playlist.playbackState = newState;
        }
        // In the foreground while preparing or playing; Paused keeps the notification shown, and
        // Stopped removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so receivers' filters must include that category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Shows the track; a tap opens the playlist's screen, and the buttons pause and stop.
     */
    private Notification buildNotification() {
        // Channels exist only from API 26, and creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // A tap opens the playlist's owner screen by class name, or the app's launch screen when
        // the playlist has no owner name.
        Intent open = playlist != null && !playlist.ownerName.isEmpty()
                ? new Intent().setClassName(this, playlist.ownerName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_context_menu_pause),
                        PendingIntent.getService(this, 1, new Intent(ACTION_PAUSE, null, this, AudioService.class), 0))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop),
                        PendingIntent.getService(this, 2, new Intent(ACTION_STOP, null, this, AudioService.class), 0))
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start offset set by a screen is applied once and then reset, so later tracks start at
        // zero.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        // Starts only if the state is still Preparing, so a pause during preparation leaves the
        // track prepared but silent.
        if (state == PlaybackState.Preparing) {
            start();
        }
    }

    /**
     * Plays the next track the playlist's repeat mode gives, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance decides by the repeat mode, and when it returns false playback ends with stop.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.unable_to_play, currentItem.title));
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regaining focus resumes only a pause that focus loss caused, and only with autoPlay on
        // and the track still prepared.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoPlay && pausedForFocus && state == PlaybackState.Paused && prepared) {
                start();
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedForFocus = true;
        }
    }
}
