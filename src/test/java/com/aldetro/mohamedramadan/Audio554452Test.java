package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Playlist 13, opened from the dashboard, against the local server. Rows: 0, 1 bundled tones,
 * 2 a remote file, 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554452Test {

    private LocalServer server;
    private ScreenHost host;
    private Audio554452 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new ScreenHost();
        screen = host.open(Audio554452.class).get();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    @Test
    public void listsItsTracksAndTheControlsDriveThePlayer() throws Exception {
        assertEquals(Arrays.asList("Bundled track one", "Bundled track two", "Remote track", "Live stream"),
                ScreenHost.rowTitles(screen));

        ScreenHost.clickRow(screen, 0);
        host.runServices();
        assertEquals("Bundled track one", ScreenHost.text(screen, R.id.track_title));
        assertEquals("0:01", ScreenHost.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        ScreenHost.click(screen, R.id.pause);
        host.runServices();
        assertTrue(host.audioService.isPaused());
        ScreenHost.click(screen, R.id.next);
        host.runServices();
        assertEquals("Bundled track two", ScreenHost.text(screen, R.id.track_title));
        ScreenHost.click(screen, R.id.prev);
        host.runServices();
        assertEquals("Bundled track one", ScreenHost.text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        ScreenHost.idle();
        assertTrue(host.audioService.getPosition() >= 500);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runServices();
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void repeatShuffleAndShare() throws Exception {
        ScreenHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        ScreenHost.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mohamed Ramadan",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        ScreenHost.choose(screen, 2, 4);
        assertEquals("Listening to Remote track http://localhost:8089/audio/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoAndSetAsRingtone() throws Exception {
        ScreenHost.choose(screen, 0, 6);
        ScreenHost.idle();
        assertEquals("Bundled track one", dialogText(R.id.title_text));
        screen.removeDialog(2);
        ScreenHost.choose(screen, 3, 6);
        ScreenHost.idle();
        assertTrue(dialogText(R.id.title_text).endsWith("Local Song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHost.choose(screen, 1, 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent request = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        assertEquals("track2.wav", ((AudioItem) request.getParcelableExtra(
                "com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(
                "com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    private String dialogText(int id) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadDeleteAndPlayLocally() throws Exception {
        String uri = "http://localhost:8089/audio/remote.wav";
        ScreenHost.choose(screen, 2, 12);
        host.runServices();
        assertTrue(new File(host.cacheService.getPath(uri)).exists());
        assertTrue(ScreenHost.contextGroups(screen, 2).contains(19));

        ScreenHost.choose(screen, 2, 19);
        host.runServices();
        assertFalse(host.cacheService.isCached(uri));

        ScreenHost.choose(screen, 2, 11);
        host.runServices();
        assertTrue(host.cacheService.isCached(uri));
        assertEquals("Remote track", host.audioService.getNowPlayingText());
        assertFalse(host.audioService.isStreaming());
    }
}
