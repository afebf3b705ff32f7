/*
 * Robolectric tests for the Audio554445 playlist screen against a LocalServer, driven through
 * ScreenHost helpers. setUp creates a fresh server, host and screen per test and tearDown closes
 * the host, then the server. Besides rows and controls, the tests check that repeat and shuffle
 * show on a newly opened screen, the share text reached from a row's item, track info, setting row
 * 3 as the alarm sound, and the download, delete and local play path, including a download that
 * stays cached offline.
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
 * Playlist 6, opened from the dashboard, against the local server. Rows: 0, 1 bundled tones, 2 a
 * remote file, 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554445Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio554445 screen;

    @Before
    public void setUp() throws Exception {
        // Made before the screen is opened, so the server exists by the time the screen does.
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audio554445.class).get();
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
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void modesShareAndTrackInfo() throws Exception {
        host.repeatOneAndShuffle(screen);
        // A second screen is opened after the modes are set, so the mode items are checked on a
        // fresh instance rather than the one that changed them.
        screen = host.open(Audio554445.class).get();
        ScreenHost.checkModeItems(screen, R.id.repeat_mode_single);

        // Choosing item 4 on row 2 starts an activity whose text names the remote file's URL, with
        // no clickRow or runServices step beforehand.
        ScreenHost.choose(screen, 2, 4);
        assertEquals("Listening to Remote track http://localhost:8089/audio/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ScreenHost.checkBundledTrackInfo(screen, false);
        ScreenHost.checkLiveStreamInfo(screen);
    }

    @Test
    public void setAsAlarmAsksForStorageThenStartsTheService() {
        ScreenHost.checkSetAsSound(screen, 3, RingtoneManager.TYPE_ALARM, false);
    }

    @Test
    public void downloadDeleteAndPlayLocallyUseTheCache() {
        host.checkDownloadDeleteAndPlayLocally(screen, true, false);
    }

    @Test
    public void aDownloadStaysCachedOffline() throws Exception {
        host.checkDownloadStaysCachedOffline(screen);
    }
}
