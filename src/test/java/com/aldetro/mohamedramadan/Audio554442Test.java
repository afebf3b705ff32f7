/*
 * Runs the third playlist screen against a fresh LocalServer and ScreenHost for each test, with
 * the screen opened in setUp. It follows the second screen's tests, adds an up-to-dashboard check
 * and sets row 3 as the alarm sound.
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The third playlist screen, opened from the dashboard, against the local server. Rows: 0, 1
 * bundled tones, 2 a remote file, 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554442Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio554442 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audio554442.class).get();
    }

    @After
    public void tearDown() {
        server.close();
        host.close();
    }

    @Test
    public void listsItsTracksPlaysATappedRowAndTheControlsDriveThePlayer() throws Exception {
        ScreenHost.checkRows(screen);
        // Up is read before playing because getNextStartedActivity hands back intents in the order
        // they were started; otherwise the share check below would get the dashboard intent
        // instead.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(AndromoDashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        host.playRow0(screen);

        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text names row 0's track, which playRow0 started.
        assertEquals("Listening to Bundled track one",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        host.checkControls(screen, true);
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreSetByIconAndMenu() throws Exception {
        // One tap on the repeat indicator gives repeat-one and its toast; the menu items then set
        // repeat-all and shuffle directly.
        ScreenHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // Passes repeat_mode_all, the last repeat mode set above.
        ScreenHost.checkModesThenShuffleOff(screen, R.id.repeat_mode_all);
    }

    @Test
    public void trackInfoAndSetAsSound() throws Exception {
        ScreenHost.checkBundledTrackInfo(screen, false);
        ScreenHost.checkLiveStreamInfo(screen);
        // Row 3, the live stream, becomes the alarm sound; the other screens use rows 1 and 2.
        ScreenHost.checkSetAsSound(screen, 3, RingtoneManager.TYPE_ALARM, true);
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayUseTheCache() throws Exception {
        // Same call and flags as the second screen's test.
        host.checkDownloadDeleteAndPlayLocally(screen, false, true);
    }
}
