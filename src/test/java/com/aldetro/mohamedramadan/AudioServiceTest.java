package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    static final AudioItem TONE_1 = new AudioItem("track1.wav", "Tone 440 Hz", "", UrlSourceType.ASSET);
    static final AudioItem TONE_2 = new AudioItem("track2.wav", "Tone 660 Hz", "", UrlSourceType.ASSET);

    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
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
        service = Robolectric.setupService(AudioService.class);
        playlist = new Playlist("Audio554439/playlist_1", "Tones", Arrays.asList(TONE_1, TONE_2));
        service.setPlaylist(playlist);
    }

    private void command(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current one-second track play to its end. */
    private void playOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        broadcasts.clear();
        return states;
    }

    @Test
    public void playsPausesAndResumesATrack() {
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
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        command(service.getPlayAction(), 1);
        playOut();
        assertTrue(service.isStopped());
        assertSame(AudioItem.empty(), service.getCurrentItem());
        assertEquals("", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        playOut();
        assertSame(TONE_1, service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states();
        playOut();
        assertSame(TONE_1, service.getCurrentItem());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        command(service.getPlayAction(), 1);
        command(service.getNextAction(), -1);
        assertSame(TONE_1, service.getCurrentItem());
        command(service.getPreviousAction(), -1);
        assertSame(TONE_2, service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableSourceReportsAnError() {
        String url = "http://localhost:1/missing.mp3";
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
