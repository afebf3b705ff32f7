package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Playlist 11, opened from the dashboard, against the local server; its track-info listeners are
 * TrackResultCallback and Audio554450$17..$19.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554450Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio554450 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audio554450.class).get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listsItsTracksAndPlaysAndStops() {
        assertEquals(Arrays.asList("Bundled track one", "Bundled track two", "Remote track", "Live stream"),
                ScreenHost.rowTitles(screen));

        ScreenHost.clickRow(screen, 1);
        host.runServices();
        assertEquals("Bundled track two", ScreenHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runServices();
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void trackInfoShowsABundledTrackAndTheLiveStreamsStatus() {
        ScreenHost.choose(screen, 0, 6);
        ScreenHost.idle();
        assertEquals("Bundled track one", dialogText(R.id.title_text));
        assertEquals("A short tone bundled with the app", dialogText(R.id.description_text));
        // Robolectric prepares a dialog only when it creates it, so the shown one is dropped.
        screen.removeDialog(2);

        ScreenHost.choose(screen, 3, 6);
        ScreenHost.idle();
        assertTrue(dialogText(R.id.title_text).endsWith("Local Song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
    }

    private String dialogText(int id) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
