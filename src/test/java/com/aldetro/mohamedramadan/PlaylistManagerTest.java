/*
 * Sends requests to the generated playlist manager services as their screens build them, and
 * checks the local broadcasts each request produces. handle() registers a receiver for the
 * manager's broadcast prefix and runs onHandleIntent on the test's thread. It then idles the main
 * looper so the broadcasts arrive, unregisters the receiver and returns the shared list. That list
 * is cleared on the next call, so each result must be checked before another request. The managers
 * keep their playlists in static fields, which the tests set and read directly.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the managers' requests as their screens send them, with the strings the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extra names are built from this prefix with a suffix such as FILENAME or STATUS.
     */
    static final String EXTRA = "com.aldetro.mohamedramadan.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Sends the intent to a new manager of the class and returns what it broadcast. */
    private List<Intent> handle(Class<? extends IntentService> manager, Intent intent) {
        return handle(Robolectric.setupService(manager), intent);
    }

    private List<Intent> handle(IntentService manager, Intent intent) {
        // The manager's class name with underscores turned into dots makes the broadcast prefix.
        // For example, Audio554439_PlaylistManager gives
        // "com.aldetro.mohamedramadan.Audio554439.PlaylistManager.broadcast.".
        String prefix = "com.aldetro.mohamedramadan." + manager.getClass().getSimpleName().replace('_', '.') + ".broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Cleared before the request, so the returned list holds only this request's broadcasts.
        broadcasts.clear();
        onHandleIntent(manager, intent);
        // Local broadcasts are delivered from the main looper, so nothing is received until it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered so this receiver does not add broadcasts from later requests to the shared
        // list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return broadcasts;
    }

    /** Runs the request on the test's thread, as the worker thread would. */
    private static void onHandleIntent(IntentService service, Intent intent) {
        try {
            // The method is looked up on IntentService, where it is declared protected. invoke
            // still runs the manager's override, because the call is dispatched on the object's
            // class.
            java.lang.reflect.Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String last(List<Intent> broadcasts) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String action = intent.getAction();
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // Keeps the action's last segment and adds any STATUS extra. For example, the action
        // ending in ".PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives "PLAYLIST_NOT_LOADED
        // NOT_FOUND".
        return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    private Intent request(String manager, String action, String filename) {
        // For example, ("Audio554439", "LOAD", "a.json") gives the action
        // "com.aldetro.mohamedramadan.Audio554439.PlaylistManager.action.LOAD" with FILENAME
        // a.json.
        return new Intent("com.aldetro.mohamedramadan." + manager + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    static Playlist tones() {
        return new Playlist("Audio554439/playlist_1", "Tones", Arrays.asList(AudioServiceTest.TONE_1, AudioServiceTest.TONE_2));
    }

    @Test
    public void aSavedPlaylistLoadsAgain() {
        Audio554439_PlaylistManager.setCurrentPlaylist(tones());
        assertEquals("PLAYLIST_SAVED", last(handle(Audio554439_PlaylistManager.class, request("Audio554439", "SAVE", "a.json"))));
        // Clears the static playlist, so the count checked after the load comes from the file.
        Audio554439_PlaylistManager.setCurrentPlaylist(null);

        List<Intent> loaded = handle(Audio554439_PlaylistManager.class, Audio554439_PlaylistManager.createLoadIntent(context, "a.json"));
        assertEquals("PLAYLIST_LOADED", last(loaded));
        assertEquals("Audio554439/playlist_1", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, Audio554439_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aMissingStaleOrBrokenFileIsNotLoaded() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND",
                last(handle(Audio554439_PlaylistManager.class, request("Audio554439", "LOAD", "missing.json"))));

        Audio554439_PlaylistManager.setCurrentPlaylist(tones());
        handle(Audio554439_PlaylistManager.class, request("Audio554439", "SAVE", "old.json"));
        // The 5 ms pause makes the file older than the 1 ms MAX_AGE_MILLISECS given below, so the
        // load reports STALE and not success.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", last(handle(Audio554439_PlaylistManager.class,
                request("Audio554439", "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))));

        try (java.io.OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING",
                last(handle(Audio554439_PlaylistManager.class, request("Audio554439", "LOAD", "bad.json"))));
    }

    @Test
    public void aCancelledManagerLoadsAndExpandsNothing() {
        IntentService manager = Robolectric.setupService(Audio554439_PlaylistManager.class);
        // The CANCEL goes to this same instance, so the LOAD that follows reports
        // CANCELLED_LOADING even though the file is missing.
        manager.onStartCommand(request("Audio554439", "CANCEL", null), 0, 1);
        List<Intent> broadcasts = handle(manager, request("Audio554439", "LOAD", "missing.json"));
        assertEquals("ERROR CANCELLED_LOADING", last(broadcasts));

        manager = Robolectric.setupService(Audio554441_PlaylistManager.class);
        manager.onStartCommand(request("Audio554441", "CANCEL", null), 0, 1);
        Audio554441_PlaylistManager.setLastPlaylist(new Playlist("Audio554441/playlist_2", "Talks", new ArrayList<AudioItem>()));
        broadcasts = handle(manager, request("Audio554441", "EXPAND", "b.json"));
        // A single broadcast means a cancelled expand sends neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR CANCELLED_EXPANDING", last(broadcasts));
    }

    /**
     * Expands the current playlist from four string arrays (the framework's, whose entries are
     * all plain tracks, so nothing is fetched) and saves the result.
     */
    @Test
    public void expandingBuildsTheListFromTheArraysAndSavesIt() {
        Audio554441_PlaylistManager.setLastPlaylist(new Playlist("Audio554441/playlist_2", "Talks", new ArrayList<AudioItem>()));
        // One framework array stands for files, titles, descriptions and types alike. The four
        // arrays stay parallel, and SAVE_AFTER_EXPANDING adds a save after the expand.
        Intent expand = request("Audio554441", "EXPAND", "b.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        List<Intent> sent = handle(Audio554441_PlaylistManager.class, expand);
        // The first broadcast is the expand, and the last is the save that follows it.
        assertEquals("PLAYLIST_EXPANDED", sent.get(0).getAction().replaceAll(".*\\.", ""));
        assertEquals("Audio554441/playlist_2", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", last(sent));
        // The expanded playlist has one track for each element of the array.
        assertEquals(context.getResources().getStringArray(android.R.array.emailAddressTypes).length,
                Audio554441_PlaylistManager.getLastPlaylist().size());
    }

    /** 554443 tested a successful load the wrong way round. */
    @Test
    public void audio554443LoadsWhatItSaved() {
        Audio554443_PlaylistManager.setLoadedPlaylist(tones());
        handle(Audio554443_PlaylistManager.class, request("Audio554443", "SAVE", "c.json"));
        assertEquals("PLAYLIST_LOADED",
                last(handle(Audio554443_PlaylistManager.class, Audio554443_PlaylistManager.createLoadIntent(context, "c.json"))));
    }
}
