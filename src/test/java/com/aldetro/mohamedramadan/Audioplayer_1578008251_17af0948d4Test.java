/*
 * Opens a generated player screen through ScreenHost and checks its title and rows, playing and
 * stopping its first row, and its track-info dialogs. setUp starts the local server before it
 * opens the screen, and tearDown closes the host before the server. The shared ScreenHost helpers
 * do most of the checking, and this class adds the remote track's year tag.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Playlist 16, opened from the dashboard, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578008251_17af0948d4Test {

    private LocalServer server;
    private ScreenHost host;
    private Audioplayer_1578008251_17af0948d4 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audioplayer_1578008251_17af0948d4.class).get();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    @Test
    public void listsItsTracksPlaysAndStops() {
        assertEquals("Playlist 16", screen.getSupportActionBar().getTitle().toString());
        ScreenHost.checkRows(screen);

        host.checkRow1PlaysAndStops(screen);
        // Once stopped, the track title falls back to the no_track string.
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoShowsTagsAndTheLiveStreamsStatus() {
        ScreenHost.checkBundledTrackInfo(screen, true);

        // This url points at LocalServer's fixed port, so the info dialog's metadata lookup uses
        // this key.
        String remote = "http://localhost:8089/audio/remote.wav";
        // Registers a year tag for the remote url, so the dialog opened next shows "2019".
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ScreenHost.choose(screen, 2, 6);
        ScreenHost.idle();
        assertEquals("2019", ScreenHost.dialogText(R.id.year_text));
        // Closes dialog 2, so checkLiveStreamInfo starts with no dialog left open.
        screen.removeDialog(2);

        ScreenHost.checkLiveStreamInfo(screen);
    }
}
