/*
 * Runs the first playlist screen against a fresh LocalServer and ScreenHost for each test, and
 * closes both afterwards. Most checks go through shared ScreenHost helpers. This class adds the
 * screen's own expectations: title and row order, the share text before and during playback, row 1
 * as the ringtone, modes kept after reopening, a refresh, and the error for an empty playlist.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * The first playlist screen, opened from the dashboard, against the local server. Rows: 0, 1
 * bundled tones, 2 a remote file, 3 a live stream, 4 and 5 the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554439Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio554439 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    private void open() throws Exception {
        // Opening stays out of setUp because one test must save an empty playlist before the
        // screen loads.
        screen = host.open(Audio554439.class).get();
    }

    @Test
    public void listsItsTracksWithTheFeedExpandedAndGoesUpToTheDashboard() throws Exception {
        open();
        // Episodes one and two must already be listed right after open, so the feed is expanded
        // before the screen is returned.
        assertEquals(Arrays.asList("Bundled track one", "Bundled track two", "Remote track", "Live stream",
                "Episode one", "Episode two"), ScreenHost.rowTitles(screen));
        assertEquals("Playlist 1", screen.getSupportActionBar().getTitle().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(AndromoDashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveThePlayer() throws Exception {
        open();
        host.playRow0(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        host.checkControls(screen, true);
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreSetByIconAndMenuAndKept() throws Exception {
        open();
        host.repeatOneAndShuffle(screen);

        // Reopening through the same host means the modes checked next must have been kept, not
        // just set on the first screen.
        screen = host.open(Audio554439.class).get();
        ScreenHost.checkModesThenShuffleOff(screen, R.id.repeat_mode_single);
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the share text names the app instead of a track.
        assertEquals("Listening to Mohamed Ramadan",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ScreenHost.clickRow(screen, 0);
        // Runs the host's pending service work so that playing row 0 takes effect before sharing.
        host.runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bundled track one", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTrackAndTheLiveStreamsStatus() throws Exception {
        open();
        ScreenHost.checkBundledTrackInfo(screen, false);
        ScreenHost.checkLiveStreamInfo(screen);
    }

    @Test
    public void setAsRingtoneAsksForStorageThenStartsTheService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Row 1 becomes the ringtone; the other two playlist screens use rows 2 and 3 as the
        // notification and alarm sounds.
        ScreenHost.checkSetAsSound(screen, 1, RingtoneManager.TYPE_RINGTONE, true);
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runServices();
        // The refresh must end with the playlist saved and the feed expanded again to six rows.
        assertEquals(PlaylistStatus.SAVED, Audio554439_PlaylistManager.readStatus(screen));
        assertEquals(6, ScreenHost.rowTitles(screen).size());
    }

    @Test
    public void downloadPlayLocallyAndDeleteUseTheCache() throws Exception {
        open();
        // containsAll lets the remote file's context menu hold other groups too, as long as 11 and
        // 12 are there.
        assertTrue(ScreenHost.contextGroups(screen, 2).containsAll(Arrays.asList(11, 12)));
        host.checkPlayLocallyDeleteAndCancel(screen);
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectKeepsNoBinding() {
        // Built outside the host and stopped right after start, before idling lets any service
        // connection arrive; no binding may remain.
        Robolectric.buildActivity(Audio554439.class).create().start().stop();
        ScreenHost.idle();
        assertEquals(Collections.emptyList(), shadowOf(host.app).getBoundServiceConnections());
    }

    @Test
    public void playingAnEmptyPlaylistShowsTheError() throws Exception {
        // The empty playlist is saved under the screen's playlist file before open, so the screen
        // loads zero tracks.
        new Playlist.PlaylistLoader(new Playlist("Audio554439/playlist_1", "Playlist 1",
                Collections.<AudioItem>emptyList())).save(host.app, "Audio554439_playlist.json");
        open();
        ScreenHost.click(screen, R.id.play);
        host.runServices();
        assertEquals(screen.getString(R.string.error_no_playlist), ScreenHost.text(screen, R.id.track_title));
    }
}
