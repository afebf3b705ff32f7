/*
 * Robolectric tests for the Audio554443 playlist screen, run against a LocalServer through
 * ScreenHost helpers. Each test gets a new server, host and screen from setUp, and tearDown closes
 * the host and then the server, the reverse of creation order. The tests check the rows, the title
 * after row 0 has played and the controls have run, the share text once repeat and shuffle are
 * set, track info, setting row 2 as the notification sound, and the play-locally, delete and
 * cancel path.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playlist 4, opened from the dashboard, against the local server. Rows: 0, 1 bundled tones,
 * 2 a remote file, 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554443Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio554443 screen;

    @Before
    public void setUp() throws Exception {
        // Created first, so the server exists before the screen is opened.
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audio554443.class).get();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    @Test
    public void listsItsTracksAndTheControlsDriveThePlayer() {
        ScreenHost.checkRows(screen);
        host.playRow0(screen);
        host.checkControls(screen, true);
        // Once row 0 has played and the controls have been driven, the title shows the no_track
        // string.
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void repeatShuffleAndShare() throws Exception {
        host.repeatOneAndShuffle(screen);
        ScreenHost.checkModesThenShuffleOff(screen, R.id.repeat_mode_single);

        // Row 1 is clicked and the started services are run before sharing; only then does the
        // shared text name the second bundled track.
        ScreenHost.clickRow(screen, 1);
        host.runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bundled track two",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoAndSetAsSound() {
        ScreenHost.checkBundledTrackInfo(screen, false);
        ScreenHost.checkLiveStreamInfo(screen);
        ScreenHost.checkSetAsSound(screen, 2, RingtoneManager.TYPE_NOTIFICATION, true);
    }

    @Test
    public void playLocallyDeleteAndDownload() {
        host.checkPlayLocallyDeleteAndCancel(screen);
    }
}
