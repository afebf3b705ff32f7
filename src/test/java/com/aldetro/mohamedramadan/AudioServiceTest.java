/*
 * Drives AudioService through its start commands under Robolectric and checks its state
 * broadcasts, current item, title and foreground notification. setUp gives every media source a
 * one-second length, registers a local receiver that gathers state and error broadcasts into a
 * shared list, and gives the service a two-track playlist. Each command is followed by idling the
 * main looper, so that preparation and broadcasts posted there have run before any assertion.
 * states() drains the gathered list, so each check sees only what arrived since the previous
 * drain. The end of a track is reached by moving the looper clock past the track's length.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the bundled Audio554439 tones under Robolectric's MediaPlayer, which gives every source
 * one second of audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Both tones are put into playlists as these same instances, and the tests compare current
     * items with assertSame, so an item list must hold these objects and not equal copies.
     */
    static final AudioItem TONE_1 = new AudioItem("track1.wav", "Tone 440 Hz", "", UrlSourceType.ASSET);
    static final AudioItem TONE_2 = new AudioItem("track2.wav", "Tone 660 Hz", "", UrlSourceType.ASSET);

    /**
     * Filled by the receiver registered in setUp and emptied by states(). Error checks read its
     * last element directly, so it must not be drained between the command and that check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay,
        // so getDuration reports 1000 and a track ends just after 1000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // setupService creates the service first, and only then is the playlist handed to it.
        service = Robolectric.setupService(AudioService.class);
        playlist = new Playlist("Audio554439/playlist_1", "Tones", Arrays.asList(TONE_1, TONE_2));
        service.setPlaylist(playlist);
    }

    /**
     * Commands that take no track pass -1 as the index. Idling afterwards runs the work the
     * service posted to the main looper.
     */
    private void command(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current one-second track play to its end. */
    private void playOut() {
        // 1001 ms is one millisecond past the 1000 ms length set in setUp, so the completion of
        // the current track is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        // Because the list is cleared here, a bare call to states() throws away earlier
        // broadcasts, including errors.
        broadcasts.clear();
        return states;
    }

    @Test
    public void playsPausesAndResumesATrack() {
        // Index 1 picks the second item, TONE_2, so the title is "Tone 660 Hz".
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone 660 Hz", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertTrue(service.hasTrack() && !service.isStreaming());
        assertSame(TONE_2, service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        command(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        // PLAY after PAUSE gives only "Playing" and no "Preparing": the paused track is resumed,
        // not prepared again.
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        command(service.getPlayAction(), 1);
        // With the default repeat mode, the end of the last track (index 1) stops the service, and
        // its current item becomes AudioItem.empty().
        playOut();
        assertTrue(service.isStopped());
        assertSame(AudioItem.empty(), service.getCurrentItem());
        assertEquals("", service.getNowPlayingText());

        // ALL_TRACKS moves from the end of index 1 back round to index 0, TONE_1.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        playOut();
        assertSame(TONE_1, service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Drains earlier broadcasts, so the next check sees only the ONE_TRACK restart, which
        // prepares and plays TONE_1 again.
        states();
        playOut();
        assertSame(TONE_1, service.getCurrentItem());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        command(service.getPlayAction(), 1);
        // From TONE_2, the last item, next gives TONE_1, and previous from TONE_1 gives TONE_2
        // again.
        command(service.getNextAction(), -1);
        assertSame(TONE_1, service.getCurrentItem());
        command(service.getPreviousAction(), -1);
        assertSame(TONE_2, service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    /**
     * Sends PLAY as a screen's download does: the playlist is to be loaded first. Where
     * {@code pauseWhileLoading}, PAUSE follows before the playlist has loaded.
     */
    private void playFromFile(String filename, boolean pauseWhileLoading) {
        Context context = RuntimeEnvironment.getApplication();
        // With no playlist on the service, PLAY must wait for the load that the attached
        // PendingIntent starts.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio554439/playlist_1")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio554439_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Tone 660 Hz")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, filename.hashCode(),
                        Audio554439_PlaylistManager.createLoadIntent(context, filename), 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the load, only "Preparing" is sent, and the title comes from EXTRA_TITLE, not
        // from a playlist item.
        assertEquals(Arrays.asList("Preparing"), states());
        assertEquals("Tone 660 Hz", service.getNowPlayingText());
        if (pauseWhileLoading) {
            command(service.getPauseAction(), -1);
        }
        // Runs the manager's load on the test thread with the intent the PendingIntent started.
        // Idling afterwards delivers the manager's broadcasts to the service.
        Robolectric.setupService(Audio554439_PlaylistManager.class)
                .onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playLoadsTheNamedPlaylistFirst() throws IOException {
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "tones.json");
        playFromFile("tones.json", false);
        // The loaded items are new objects, so the track is compared by uri and not by identity.
        assertSame(Audio554439_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(TONE_2.uri, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        states();
        playFromFile("missing.json", false);
        // A load of a file that was never saved ends with an error broadcast and a stopped
        // service.
        assertEquals(AudioService.BROADCAST_ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(service.isStopped());

        states();
        // The PAUSE sent during the load is kept: once the playlist arrives, the track is selected
        // but stays paused.
        playFromFile("tones.json", true);
        assertEquals(TONE_2.uri, service.getCurrentItem().uri);
        assertTrue(service.isPaused());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache() throws IOException {
        String url = "http://localhost:1/track.wav";
        File file = File.createTempFile("track", ".wav");
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // The cache maps the url to an existing local file, so the first PLAY opens that file and
        // isStreaming() is false.
        cache.setPath(url, file.getAbsolutePath());
        cache.setFlag(url, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        service.setPlaylist(new Playlist("remote", "Remote", Arrays.asList(
                new AudioItem(url, "Downloaded", "", UrlSourceType.REMOTE_FILE))));
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && !service.isStreaming());

        // With the file gone, the cache entry points at nothing, and after STOP and PLAY the
        // service plays from the url instead.
        file.delete();
        command(service.getStopAction(), -1);
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isStreaming());
        // The cache is held under a static key, so it is reset here to keep it from reaching other
        // tests.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void anUnplayableSourceReportsAnError() {
        String url = "http://localhost:1/missing.mp3";
        // Makes the shadow player throw an IOException when given this url, which the service
        // reports as "Unable to play " followed by the item's title before it stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        service.setPlaylist(new Playlist("remote", "Remote", Arrays.asList(
                new AudioItem(url, "Missing", "", UrlSourceType.REMOTE_FILE))));
        command(service.getPlayAction(), 0);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals("Unable to play Missing", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }
}
