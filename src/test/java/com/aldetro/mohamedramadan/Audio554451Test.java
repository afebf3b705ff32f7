/*
 * Robolectric tests for the Audio554451 playlist screen against a LocalServer, through ScreenHost
 * helpers. Each test gets its own server, host and screen from setUp; tearDown closes the host
 * before the server. The tests check the rows, that row 1 plays and stops, and the track info for
 * a bundled row and for the live stream.
 */
package com.aldetro.mohamedramadan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playlist 12, opened from the dashboard, against the local server; its track-info listeners are
 * Audio554451TrackLoadListener and the Audio554451TrackInfo* helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554451Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio554451 screen;

    @Before
    public void setUp() throws Exception {
        // Made before the screen so that the server exists when the screen is opened.
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audio554451.class).get();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    @Test
    public void listsItsTracksAndPlaysAndStops() {
        ScreenHost.checkRows(screen);
        host.checkRow1PlaysAndStops(screen);
    }

    @Test
    public void trackInfoShowsABundledTrackAndTheLiveStreamsStatus() {
        // true is passed to the bundled info check, the same value the Audio554450 tests use.
        ScreenHost.checkBundledTrackInfo(screen, true);
        ScreenHost.checkLiveStreamInfo(screen);
    }
}
