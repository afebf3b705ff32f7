/*
 * Checks Playlist.PlaylistExpander against a loopback HTTP server that serves an RSS feed, an M3U
 * list and a PLS list. expand takes four parallel arrays of uris, titles, descriptions and types.
 * Entries typed as feeds or playlists are fetched and replaced by the tracks they list, while
 * other entries pass through as they are. build() returns the result, or null after a failed fetch
 * or a cancel. The last test cancels from the server's handler thread while a fetch is under way.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/** Expanding a screen's entries: feeds and remote playlists fetched from a local server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    /**
     * Three items: the middle one has no enclosure and yields no track. The channel title becomes
     * each track's album, and an item's own itunes:author replaces the channel's.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Weekly</title><itunes:author>Host</itunes:author>"
            + "<item><title>Ep 2</title><description><![CDATA[<b>Second</b>]]></description>"
            + "<enclosure url=\"http://example.org/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>News only</title></item>"
            + "<item><title>Ep 1</title><itunes:author>Guest</itunes:author>"
            + "<enclosure url=\"http://example.org/ep1.mp3\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so base can only be read after the server is
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/feed.xml", FEED);
        // The M3U entry "b.mp3" is relative, and it is expected back resolved against the server's
        // base url with no title.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:60,Talk A\nhttp://example.org/a.mp3\nb.mp3\n");
        serve("/list.pls", "[playlist]\nFile1=http://example.org/c.mp3\nTitle1=Talk C\nNumberOfEntries=1\n");
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            // The length is sent up front, so the whole body is written with a fixed length.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static String describe(Playlist playlist) {
        // Joins id, folder and author, then one line per item with uri, title, description, type
        // token, album and artist, so a single string comparison shows which field differs.
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.folder + "|" + playlist.author);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append('\n').append(String.join("|", item.uri, item.title, item.description,
                    item.type.token, item.album, item.artist));
        }
        return text.toString();
    }

    @Test
    public void feedsAndRemotePlaylistsBecomeTheirTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio554439/playlist_1", "Talks");
        expander.author = "Author";
        assertTrue(expander.isPending());
        // Order is kept: the feed's two tracks and the lists' three tracks replace their entries
        // in place, between the asset and the stream. Every fetched track gets type token "file".
        Playlist playlist = expander.expand(
                new String[]{"intro.mp3", base + "/feed.xml", base + "/list.m3u", base + "/list.pls", "http://example.org/live"},
                new String[]{"Intro", "Feed", "M3U", "PLS", "Live"},
                new String[]{"Welcome", "", "", "", "On air"},
                new String[]{"asset", "feed", "playlist", "playlist", "stream"}).build();

        // The folder printed is the id passed to the constructor, and "Talks" does not appear in
        // the output.
        assertEquals("Audio554439/playlist_1|Audio554439/playlist_1|Author\n"
                + "intro.mp3|Intro|Welcome|asset||\n"
                + "http://example.org/ep2.mp3|Ep 2|<b>Second</b>|file|Weekly|Host\n"
                + "http://example.org/ep1.mp3|Ep 1||file|Weekly|Guest\n"
                + "http://example.org/a.mp3|Talk A||file||\n"
                + base + "/b.mp3|||file||\n"
                + "http://example.org/c.mp3|Talk C||file||\n"
                + "http://example.org/live|Live|On air|stream||", describe(playlist));
    }

    @Test
    public void aFailedFetchBuildsNothingButNoEntriesBuildAnEmptyList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio554439/playlist_1", "Talks");
        // The server has no context for /gone.xml, so the fetch gets a 404, and build() then
        // returns null.
        expander.expand(new String[]{base + "/gone.xml"}, new String[]{"Gone"}, new String[]{""},
                new String[]{"feed"});
        assertNull(expander.build());

        // An expander built from a context and never expanded still builds a list, with no items.
        Playlist empty = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).build();
        assertEquals(0, empty.size());
    }

    @Test
    public void aCancelFromAnotherThreadStopsBeforeTheNextEntry() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio554439/playlist_1", "Talks");
        final AtomicBoolean runningWhileFetching = new AtomicBoolean();
        final AtomicBoolean feedFetched = new AtomicBoolean();
        // This handler runs on the server's thread while expand waits for the response. It records
        // isRunning() and cancels at that moment.
        server.createContext("/slow.m3u", exchange -> {
            runningWhileFetching.set(expander.isRunning());
            expander.cancel();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/other.xml", exchange -> {
            feedFetched.set(true);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        expander.expand(new String[]{base + "/slow.m3u", base + "/other.xml"}, new String[]{"", ""},
                new String[]{"", ""}, new String[]{"playlist", "feed"});

        assertTrue(runningWhileFetching.get());
        assertTrue(expander.isCancelled());
        // The cancel is seen before the second entry, so other.xml is never requested and build()
        // returns null.
        assertEquals(false, feedFetched.get());
        assertNull(expander.build());
    }
}
