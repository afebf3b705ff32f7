/*
 * Robolectric tests for the Audio608919 playlist screen against a LocalServer, driven through
 * ScreenHost helpers. setUp builds a new server, host and screen per test, and tearDown closes the
 * host, then the server. The tests check rows and controls, share texts for a bundled and a remote
 * row followed by the modes on a reopened screen, track info including the message for a bundled
 * file that cannot be opened, setting row 2 as the notification sound, and the download, delete
 * and local play path.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Playlist 15, opened from the dashboard, against the local server. Rows: 0, 1 bundled tones,
 * 2 a remote file, 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio608919Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio608919 screen;

    @Before
    public void setUp() throws Exception {
        // The server exists before the screen is opened.
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audio608919.class).get();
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
    }

    @Test
    public void repeatShuffleAndShare() throws Exception {
        host.repeatOneAndShuffle(screen);

        // Row 1 is clicked and its started services run before the share, so the text names the
        // second bundled track.
        ScreenHost.clickRow(screen, 1);
        host.runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bundled track two",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Item 4 of row 2 starts the next activity directly, its text naming the remote file's
        // URL.
        ScreenHost.choose(screen, 2, 4);
        assertEquals("Listening to Remote track http://localhost:8089/audio/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The modes set at the start are checked only now, on a newly opened screen, after both
        // shares.
        screen = host.open(Audio608919.class).get();
        ScreenHost.checkModesThenShuffleOff(screen, R.id.repeat_mode_single);
    }

    @Test
    public void trackInfoAndSetAsSound() {
        ScreenHost.checkBundledTrackInfo(screen, false);
        ScreenHost.checkLiveStreamInfo(screen);

        // A bundled file that cannot be opened is reported as not found.
        host.audioService.getPlaylist().folder = "missing";
        // Item 6 of row 0 asks for track info while the playlist folder points at "missing", so
        // the latest dialog carries the not-found message with the track's file URI.
        ScreenHost.choose(screen, 0, 6);
        ScreenHost.idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Audio file not found: file://track1.wav",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The folder is set back to this screen's playlist folder so the set-as-sound check that
        // follows works on the real files.
        host.audioService.getPlaylist().folder = "Audio608919/playlist_15";

        ScreenHost.checkSetAsSound(screen, 2, RingtoneManager.TYPE_NOTIFICATION, true);
    }

    @Test
    public void downloadDeleteAndPlayLocallyUseTheCache() {
        host.checkDownloadDeleteAndPlayLocally(screen, false, true);
        // The cache's index outlives the test, so the copy is deleted for the next screen test.
        host.checkDelete(screen);
    }
}
