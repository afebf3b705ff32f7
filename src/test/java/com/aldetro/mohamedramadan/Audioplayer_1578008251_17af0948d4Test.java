package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;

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
        assertEquals(Arrays.asList("Bundled track one", "Bundled track two", "Remote track", "Live stream"),
                ScreenHost.rowTitles(screen));

        ScreenHost.clickRow(screen, 1);
        host.runServices();
        assertEquals("Bundled track two", ScreenHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runServices();
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoShowsTagsAndTheLiveStreamsStatus() {
        ScreenHost.choose(screen, 0, 6);
        ScreenHost.idle();
        assertEquals("Bundled track one", dialogText(R.id.title_text));
        assertEquals("A short tone bundled with the app", dialogText(R.id.description_text));
        // Robolectric prepares a dialog only when it creates it, so the shown one is dropped.
        screen.removeDialog(2);

        String remote = "http://localhost:8089/audio/remote.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ScreenHost.choose(screen, 2, 6);
        ScreenHost.idle();
        assertEquals("2019", dialogText(R.id.year_text));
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
