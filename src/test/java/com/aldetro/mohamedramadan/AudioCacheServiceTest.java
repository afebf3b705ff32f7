/*
 * Robolectric tests for AudioCacheService, which downloads remote audio into files, tracks each
 * URI's state and saves its index to "audio_cache.dat". setUp starts a loopback HttpServer serving
 * a fixed-size song and binds a fresh service; the service queues its work as started services
 * (loader, downloader, saver), and run() pops each from the shadow application, asserts its class
 * and executes it, so each test must consume them in the order the service starts them. A final
 * test checks AudioCacheMap directly, where a capacity of 2 drops the least recently used entry
 * and deletes its file.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.aldetro.mohamedramadan.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with names such as "DOWNLOAD" or "FROM_URI" to build the action and extra
     * keys the service reads.
     */
    private static final String ACTION = "com.aldetro.mohamedramadan.AudioCache.action.";
    private static final String EXTRA = "com.aldetro.mohamedramadan.extra.";
    /**
     * Sent as the Content-Length and written as that many zero bytes; the downloaded file must
     * come out exactly this long.
     */
    private static final int SONG_BYTES = 40000;

    private HttpServer server;
    private String song;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, so the song URL is built from the port the
        // server actually got.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG_BYTES);
            exchange.getResponseBody().write(new byte[SONG_BYTES]);
            exchange.close();
        });
        server.start();
        song = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/song.mp3";
        app = RuntimeEnvironment.getApplication();
        // The static entry for the index name is set to null before binding, as in
        // theIndexSurvivesARestart, so the state comes from the index file rather than an earlier
        // instance.
        AudioCacheService.putCache("audio_cache.dat", null);
        cache = start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /** Creates and binds the service, which the screen then points at the shared index. */
    private AudioCacheService start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose serviceReference gives back the service instance
        // itself.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
        // Saving under the index name makes the service start AudioCacheLoader, which run asserts
        // and executes before the service is handed to a test.
        service.save("audio_cache.dat");
        run(AudioCacheLoader.class);
        return service;
    }

    /** Runs the next service the app started, as the system would. */
    private void run(Class<? extends IntentService> type) {
        // Takes the oldest intent not yet consumed; if the service started a different class next,
        // the assertion fails.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs the work synchronously, and idling the main looper then delivers
        // whatever the work posted back.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for uri as a screen does, and runs the download. */
    private void download(String uri, PendingIntent autoplay) {
        // AUTOPLAY is true only when an autoplay intent is given, e.g. null gives false with a
        // null AUTOPLAY_INTENT.
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        run(FileDownloader.class);
    }

    @Test
    public void downloadAndPlayKeepsTheFileSavesTheIndexAndStartsPlayback() throws IOException {
        Intent play = new Intent("com.aldetro.mohamedramadan.audio.action.PLAY", null, app, AudioService.class);
        download(song, PendingIntent.getService(app, 1, play, 0));

        CacheItem item = cache.getItem(song);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(SONG_BYTES, new File(cache.getPath(item.fileName)).length());
        // The autoplay PendingIntent fired once the download finished, so the next started service
        // is the PLAY request; the saver comes after it.
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        run(AudioCacheSaver.class);
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat"), 1, null).isCached(song));

        // Asked again, the file is reused, without a download in the foreground.
        assertTrue(cache.downloadSimple(song));
        assertEquals(CacheState.READY, cache.getItem(song).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aMissingFileEndsInError() {
        // The server has no "/missing.mp3" context, so the request fails and the item must end in
        // ERROR with no ".part" file left behind.
        String missing = song.replace("song", "missing");
        download(missing, null);
        assertEquals(CacheState.ERROR, cache.getItem(missing).state);
        assertFalse(new File(cache.getPath(missing) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        cache.downloadSimple(song);
        // The queued download request is kept aside; cancelDownload then starts a second intent
        // that is fed to the same downloader before it handles the download.
        Intent request = shadowOf(app).getNextStartedService();
        cache.cancelDownload(song);
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, cache.getItem(song).state);
        assertFalse(new File(cache.getPath(song)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        // AsyncTasks run inline on the calling thread, so the deletion has finished once the
        // looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        download(song, null);
        File file = new File(cache.getPath(song));
        assertTrue(file.exists());

        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", song), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
        assertEquals(CacheState.READY, cache.getItem(song).state);
    }

    @Test
    public void theIndexSurvivesARestart() {
        cache.setItemState(song, CacheState.DOWNLOADING);
        // The state is written by running the saver, then the service is destroyed and the static
        // entry cleared, so the restarted service reads it back from the file.
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
        run(AudioCacheSaver.class);
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);

        cache = start();
        // A download cut off by the restart is queued again, for the screens to restart it.
        assertEquals(CacheState.QUEUED, cache.getItem(song).state);
    }

    @Test
    public void theLeastRecentlyUsedEntryIsDroppedWithItsFile() throws IOException {
        List<String> reports = new ArrayList<>();
        // Capacity 2, and each eviction reports "uri deleted" into reports.
        AudioCacheMap map = new AudioCacheMap(2, (uri, fileName, deleted) -> reports.add(uri + " " + deleted));
        File a = new File(app.getFilesDir(), "a.mp3");
        File b = new File(app.getFilesDir(), "b.mp3");
        assertTrue(a.createNewFile() && b.createNewFile());
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Touching "a" makes "b" the least recently used, so adding "c" as a third entry evicts
        // "b": its file is deleted and the only report is "b true".
        map.getItem("a");
        map.setState("c", CacheState.QUEUED);

        assertTrue(map.hasItem("a") && a.exists());
        assertFalse(map.hasItem("b") || b.exists());
        assertEquals(Collections.singletonList("b true"), reports);
    }
}
