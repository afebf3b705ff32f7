/*
 * Runs StreamInfoTask, AssetInfoTask and RemoteInfoTask against a loopback HTTP server and
 * Robolectric's shadow metadata retriever. The listener and callback append a short token for each
 * delivery to heard, so a test checks the order of every result in one string comparison. The
 * server reads status and page when each request arrives, so a test changes them between tasks.
 * finish waits for a task's background work, then idles the main looper, where the results and
 * cancellations are delivered.
 */
package com.aldetro.mohamedramadan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String base;
    /**
     * These fields are volatile because the server's handler thread reads status and page and
     * writes agent, while the test thread does the reverse.
     */
    private volatile int status = 200;
    private volatile String page;
    private volatile String agent;
    /**
     * "empty" is recorded only when the delivered metadata is the very instance that
     * TrackMetadata.empty() returns, compared by identity.
     */
    private final List<String> heard = new ArrayList<>();
    private TrackMetadata loaded;
    private TrackInfo info;

    private final StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
        @Override public void onLoaded(TrackMetadata metadata) {
            heard.add(metadata == TrackMetadata.empty() ? "empty" : "loaded");
            loaded = metadata;
        }

        @Override public void onError(String url, int code) {
            heard.add("error " + url + " " + code);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override public void onTrackInfo(TrackInfo trackInfo) {
            heard.add("info");
            info = trackInfo;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served. The tests pass stream URLs such as /;stream.mp3 and /live, yet
        // expect this page, so the task must fetch /7.html on the stream's host whatever its path.
        server.createContext("/7.html", (HttpExchange exchange) -> {
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the background work, then lets the main looper deliver (or drop) the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // The ten-second limit makes a hung task fail the test instead of blocking it.
            task.get(10, TimeUnit.SECONDS);
        } catch (CancellationException ignored) {
            // a cancelled task still posts its end to the main looper
        }
        ShadowLooper.idleMainLooper();
    }

    private void stream(String url) throws Exception {
        finish(new StreamInfoTask(listener).execute(url));
    }

    @Test
    public void shoutcastPageGivesTheStreamStatistics() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Artist - Song, live</body></html>";
        // Per the checks below, the comma fields are read as current listeners 12, status 1, peak
        // 40, max 100, unique 9 and bitrate 128. Everything after the sixth comma, including the
        // comma in "Song, live", is the title.
        stream(base + "/;stream.mp3");

        assertEquals("[loaded]", heard.toString());
        // The task must send a User-Agent that starts with Mozilla.
        assertTrue(agent.startsWith("Mozilla"));
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(40, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Artist - Song, live", loaded.getStreamTitle());
    }

    @Test
    public void failuresReportTheStreamUrlThenFinishEmpty() throws Exception {
        String url = base + "/live";
        page = "<html><body>Not a Shoutcast server</body></html>";
        stream(url);
        status = 404;
        stream(url);
        server.stop(0);
        stream(url);

        // The expected codes are -1 for a page that is not a Shoutcast page, -3 for HTTP 404, and
        // -2 once the server is stopped and the connection fails. Each error names the stream URL
        // and is followed by an empty result.
        assertEquals("[error " + url + " -1, empty, error " + url + " -3, empty, error "
                + url + " -2, empty]", heard.toString());
        assertEquals("", TrackMetadata.empty().getStreamTitle());
    }

    @Test
    public void tagsAreReadFromTheAssetSliceAndFromTheUrl() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 64 zero bytes. The descriptor and the metadata slice both span offset
            // 16 with length 48, so the tags are found only if the task reads that exact slice of
            // the asset.
            out.write(new byte[64]);
        }
        final boolean[] closed = {false};
        // Closing a real descriptor needs java.io opened to Robolectric on JDK 17; record it instead.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48) {
            @Override public void close() {
                closed[0] = true;
            }
        };
        DataSource slice = DataSource.toDataSource(afd.getFileDescriptor(), 16, 48);
        ShadowMediaMetadataRetriever.addMetadata(slice, METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(slice, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(slice, METADATA_KEY_YEAR, "2019");
        finish(new AssetInfoTask(callback).execute(afd));

        assertEquals("Reciter", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2019", info.year);
        // The task must close the asset descriptor once it has read the tags.
        assertTrue(closed[0]);

        String url = base + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Remote");
        finish(new RemoteInfoTask(callback).execute(url));
        assertEquals("Remote", info.artist);

        String broken = base + "/broken.mp3";
        // The retriever throws for this URL, yet the callback still fires, as the third "info"
        // shows, and it hands over null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException());
        finish(new RemoteInfoTask(callback).execute(broken));
        assertEquals("[info, info, info]", heard.toString());
        assertNull(info);
    }

    @Test
    public void cancelledTasksDeliverNothing() throws Exception {
        status = 404;
        page = "";
        StreamInfoTask stream = new StreamInfoTask(listener);
        // get only waits for the background work. The result has been posted but not yet
        // delivered, so cancel(true) here still marks the task cancelled, and idling the looper
        // then skips the listener.
        stream.execute(base + "/live").get(10, TimeUnit.SECONDS);
        stream.cancel(true);
        finish(stream);

        RemoteInfoTask remote = new RemoteInfoTask(callback);
        remote.execute(base + "/song.mp3").get(10, TimeUnit.SECONDS);
        remote.cancel(true);
        finish(remote);

        // Neither cancelled task reached its listener or callback.
        assertEquals("[]", heard.toString());
    }
}
