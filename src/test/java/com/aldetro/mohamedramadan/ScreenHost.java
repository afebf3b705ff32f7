package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the Android system for screen tests: opens a screen from the dashboard as a
 * user does, binds the screen to the app's services and runs the intents the app starts.
 */
final class ScreenHost {

    /** The remote row's file on the local server. */
    static final String REMOTE = "http://localhost:8089/audio/remote.wav";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    ScreenHost() {
        // Every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Background tasks run at once; their results reach the main looper as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache index is static and outlives a test; each test starts with a new one.
        AudioCacheService.putCache("audio_cache.dat", null);
        audioService = (AudioService) service(AudioService.class.getName());
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audioService);
        bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), audioService);
        bindable(new Intent(app, AudioCacheService.class), cacheService);
    }

    /**
     * Stops the screens and destroys the services, whose receivers would otherwise stay
     * registered with the process-wide LocalBroadcastManager and answer later tests' broadcasts.
     */
    void close() {
        for (ActivityController<?> screen : screens) {
            Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
            if (state.isAtLeast(Lifecycle.State.CREATED)) {
                screen.destroy();
            }
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private static boolean isBindOnly(Intent intent) {
        return AudioService.ACTION_START.equals(intent.getAction())
                || intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
    }

    private void bindable(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Opens the dashboard tile with the title and returns the screen once its list has loaded. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        Activity dashboard = AppStartTest.launch();
        RecyclerView grid = dashboard.findViewById(R.id.grid);
        String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
        int tile = java.util.Arrays.asList(classes).indexOf(screen.getName());
        grid.scrollToPosition(tile);
        idle();
        grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        runServices();
        return controller;
    }

    /** Delivers every started service intent, and those they start in turn, then idles. */
    void runServices() {
        idle();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null || !started.isEmpty()) {
            if (intent != null) {
                // Robolectric lists the screens' binds with the started services
                if (!isBindOnly(intent)) {
                    started.add(intent);
                }
                continue;
            }
            // As on a device, every start reaches onStartCommand (where cancels are handled)
            // before an IntentService's worker takes the queued requests.
            for (Intent cancel : new ArrayList<>(started)) {
                String action = cancel.getAction();
                if (action != null && action.endsWith("CANCEL")) {
                    started.remove(cancel);
                    service(cancel.getComponent().getClassName()).onStartCommand(cancel, 0, 1);
                }
            }
            if (!started.isEmpty()) {
                intent = started.remove(0);
                Service service = service(intent.getComponent().getClassName());
                if (service instanceof IntentService) {
                    handle((IntentService) service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Runs an IntentService's request on the test's thread, as its worker thread would. */
    private static void handle(IntentService service, Intent intent) {
        try {
            Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of the screen's rows. */
    static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        }
        return titles;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
    }

    static void clickRow(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The row's context menu as the screen builds it. */
    static ContextMenuBuilder contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, position);
        return menu;
    }

    /** The group ids of the row's context menu, in order. */
    static List<Integer> contextGroups(Activity screen, int position) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Chooses the row's context menu entry of the group. */
    static void choose(Activity screen, int position, int group) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu group " + group + " for row " + position);
    }

    /** The text of the view in the dialog that shows. */
    static String dialogText(int id) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Checks the rows: two bundled tones, a remote file and a live stream. */
    static void checkRows(Activity screen) {
        assertEquals(Arrays.asList("Bundled track one", "Bundled track two", "Remote track", "Live stream"),
                rowTitles(screen));
    }

    /** Taps row 0, which plays the first bundled tone, one second long. */
    void playRow0(Activity screen) {
        clickRow(screen, 0);
        runServices();
        assertEquals("Bundled track one", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
    }

    /**
     * With row 0 playing: pause (after which the play button shows, where {@code playShown}), next,
     * prev, a seek to 500 and stop drive the player.
     */
    void checkControls(Activity screen, boolean playShown) {
        click(screen, R.id.pause);
        runServices();
        assertTrue(audioService.isPaused());
        if (playShown) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }
        click(screen, R.id.next);
        runServices();
        assertEquals("Bundled track two", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        runServices();
        assertEquals("Bundled track one", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertTrue(audioService.getPosition() >= 500);

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audioService.isStopped());
    }

    /** Taps row 1, which plays the second bundled tone, then stops the player by the menu. */
    void checkRow1PlaysAndStops(Activity screen) {
        clickRow(screen, 1);
        runServices();
        assertEquals("Bundled track two", text(screen, R.id.track_title));
        assertTrue(audioService.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audioService.isStopped());
    }

    /** Repeats the current track by its icon, which says so, and turns shuffle on by the menu. */
    void repeatOneAndShuffle(Activity screen) {
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    }

    /** Checks that the menu shows the repeat item and shuffle on as checked. */
    static void checkModeItems(Activity screen, int repeatItem) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(repeatItem).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** Checks the menu's mode items, then turns shuffle off by its icon, which says so. */
    static void checkModesThenShuffleOff(Activity screen, int repeatItem) {
        checkModeItems(screen, repeatItem);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    /** Checks the track info of row 0, the first bundled tone, with its description where asked. */
    static void checkBundledTrackInfo(Activity screen, boolean withDescription) {
        choose(screen, 0, 6);
        idle();
        assertEquals("Bundled track one", dialogText(R.id.title_text));
        if (withDescription) {
            assertEquals("A short tone bundled with the app", dialogText(R.id.description_text));
        }
        // Robolectric prepares a dialog only when it creates it, so the shown one is dropped.
        screen.removeDialog(2);
    }

    /** Checks the track info of the live stream (row 3): its song and listeners from the server. */
    static void checkLiveStreamInfo(Activity screen) {
        choose(screen, 3, 6);
        idle();
        assertTrue(dialogText(R.id.title_text).endsWith("Local Song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
    }

    /**
     * Sets row 1 as a sound by the context menu group, which is also the request code: the screen
     * asks for storage, and once answered (the app holding it where {@code granted}) starts
     * SetRingtoneService with track2.wav and the type.
     */
    static void checkSetAsSound(Activity screen, int group, int ringtoneType, boolean granted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(screen, 1, group);
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        if (granted) {
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        screen.onRequestPermissionsResult(group, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent request = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        assertEquals("track2.wav", ((AudioItem) request.getParcelableExtra(
                "com.aldetro.mohamedramadan.SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(ringtoneType, request.getIntExtra(
                "com.aldetro.mohamedramadan.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    /**
     * Plays the remote row from the cache (11), deletes the copy (19), then downloads the row
     * again (12) and cancels that (13).
     */
    void checkPlayLocallyDeleteAndCancel(Activity screen) {
        playLocally(screen, true);
        checkDelete(screen);
        choose(screen, 2, 12);
        choose(screen, 2, 13);
        runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(REMOTE).state);
    }

    /**
     * Downloads the remote row (12), deletes the copy (19), then plays the row from the cache (11).
     * The download's copy is checked on disk where {@code onDisk}, and the one that playing leaves
     * in the cache's index, else the other way round; where {@code deleteOffered}, the downloaded
     * row offers deleting.
     */
    void checkDownloadDeleteAndPlayLocally(Activity screen, boolean onDisk, boolean deleteOffered) {
        choose(screen, 2, 12);
        runServices();
        checkCopy(onDisk);
        if (deleteOffered) {
            assertTrue(contextGroups(screen, 2).contains(19));
        }
        checkDelete(screen);
        playLocally(screen, !onDisk);
    }

    /** Downloads the remote row (12); the screen opened again offline still counts it cached. */
    void checkDownloadStaysCachedOffline(Activity screen) throws Exception {
        choose(screen, 2, 12);
        runServices();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(screen.getClass());
        assertTrue(cacheService.isCached(REMOTE));
    }

    /** Deletes the remote row's copy (19), which is then no longer cached. */
    void checkDelete(Activity screen) {
        choose(screen, 2, 19);
        runServices();
        assertFalse(cacheService.isCached(REMOTE));
    }

    /** Plays the remote row from the cache (11): the copy is there and plays, not streamed. */
    private void playLocally(Activity screen, boolean onDisk) {
        choose(screen, 2, 11);
        runServices();
        checkCopy(onDisk);
        assertEquals("Remote track", audioService.getNowPlayingText());
        assertFalse(audioService.isStreaming());
    }

    /** Checks the remote row's copy: its file on disk, or else its entry in the cache's index. */
    private void checkCopy(boolean onDisk) {
        if (onDisk) {
            assertTrue(new File(cacheService.getPath(REMOTE)).exists());
        } else {
            assertTrue(cacheService.isCached(REMOTE));
        }
    }
}
