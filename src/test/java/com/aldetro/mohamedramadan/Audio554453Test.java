/*
 * Robolectric tests for the Audio553453 playlist screen are not what runs here; these drive the
 * Audio554453 screen against a LocalServer through ScreenHost helpers. setUp gives each test a new
 * server, host and screen, and tearDown closes host then server. The tests check rows, that pause
 * shows once row 0 plays, the controls and the title afterwards, share texts before and after item
 * 4 of row 2 is chosen, track info, setting row 1 as the ringtone, and the download, delete and
 * local play path, including a download kept cached offline.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playlist 14, opened from the dashboard, against the local server. Rows: 0, 1 bundled tones,
 * 2 a remote file, 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554453Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio554453 screen;

    @Before
    public void setUp() throws Exception {
        // The server is created before the screen, so it exists when the screen opens.
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audio554453.class).get();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    @Test
    public void listsItsTracksAndTheControlsDriveThePlayer() throws Exception {
        ScreenHost.checkRows(screen);

        host.playRow0(screen);
        // The pause view has to be VISIBLE right after row 0 starts, before the control helper
        // runs with false.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        host.checkControls(screen, false);
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void repeatShuffleAndShare() throws Exception {
        host.repeatOneAndShuffle(screen);
        ScreenHost.checkModesThenShuffleOff(screen, R.id.repeat_mode_single);

        shadowOf(screen).clickMenuItem(R.id.share);
        // No row is chosen yet, so the share text names none of the tracks.
        assertEquals("Listening to Mohamed Ramadan",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Item 4 of row 2 starts an activity directly, whose text names the remote file's URL.
        ScreenHost.choose(screen, 2, 4);
        assertEquals("Listening to Remote track http://localhost:8089/audio/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoAndSetAsRingtone() throws Exception {
        ScreenHost.checkBundledTrackInfo(screen, false);
        ScreenHost.checkLiveStreamInfo(screen);
        ScreenHost.checkSetAsSound(screen, 1, RingtoneManager.TYPE_RINGTONE, true);
    }

    @Test
    public void downloadDeleteAndPlayLocally() throws Exception {
        host.checkDownloadDeleteAndPlayLocally(screen, true, true);
    }

    @Test
    public void aDownloadStaysCachedOffline() throws Exception {
        host.checkDownloadStaysCachedOffline(screen);
    }
}
