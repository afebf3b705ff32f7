/*
 * Checks Playlist.PlaylistLoader's file format and how a load can end. A playlist with every field
 * set is saved and loaded back, and it must compare equal field by field. The timestamp is read
 * from the file. A missing file throws FileNotFoundException. A read error throws IOException and
 * leaves the loader failed. Malformed JSON fails without throwing. A cancel during the read leaves
 * the state cancelled. The error and cancel cases are made with ContextWrapper subclasses that
 * override openFileInput.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** The playlist file: save, load and rebuild, and the ways a load ends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Covers every field of the playlist and its items, including the three modes and the current
     * index, so the string comparison shows any field that a save and load lose before equals is
     * checked.
     */
    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.folder, p.author,
                p.description, p.category, p.artwork, p.ownerName, p.loadMode.name(), p.shuffleMode.name(),
                p.repeatMode.name(), String.valueOf(p.getCurrentIndex())));
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            text.append('\n').append(String.join("|", item.uri, item.title, item.description,
                    item.type.name(), item.album, item.artist, item.year, item.genre));
        }
        return text.toString();
    }

    /**
     * Every optional field is given a value that is not its default, and the current index is set
     * to 1, so a field dropped by save or load shows up as a difference.
     */
    private Playlist saved(String filename) throws IOException {
        Playlist playlist = new Playlist("Audio554439/playlist_1", "Talks", Arrays.asList(
                new AudioItem("one.mp3", "One", "First", UrlSourceType.ASSET),
                new AudioItem("http://example.org/two.mp3", "Two", "Second", UrlSourceType.REMOTE_FILE,
                        "Series", "Speaker", "2019", "Speech")));
        playlist.folder = "talks";
        playlist.author = "Author";
        playlist.description = "About";
        playlist.category = "Religion";
        playlist.artwork = "cover.png";
        playlist.ownerName = "com.aldetro.mohamedramadan.Audio554439";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(context, filename);
        return playlist;
    }

    private void write(String filename, String text) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void aSavedPlaylistLoadsBackWhole() throws Exception {
        // Taken before the save, so the saved timestamp must fall between this and the time after
        // the load.
        long before = System.currentTimeMillis();
        Playlist playlist = saved("Audio554439_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio554439_playlist.json");

        assertEquals(Playlist.PlaylistLoader.LoadState.SUCCEEDED, loader.state);
        Playlist loaded = loader.toPlaylist(context);
        assertEquals(describe(playlist), describe(loaded));
        assertEquals(playlist, loaded);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    }

    @Test
    public void theTimestampIsTheSaveTimeInTheFile() throws Exception {
        // The file says 1000, and the loader reports that value, which is far from the time the
        // file was written.
        write("old.json", "{\"timestamp\":1000,\"id\":\"a\",\"loadMode\":\"AUTOMATIC\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[]}");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "old.json");
        assertEquals(1000, loader.timestamp);
        assertEquals(0, loader.toPlaylist(context).size());
    }

    @Test
    public void missingUnreadableAndMalformedFilesEndDifferently() throws Exception {
        try {
            // A missing file ends in FileNotFoundException, unlike the other failures.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }

        saved("p.json");
        Context unreadable = new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // Opens the real file, so the open succeeds and the failure comes only when the
                // content is read.
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        throw new IOException("I/O error");
                    }
                };
            }
        };
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(unreadable, "p.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }

        // A JSON object with no closing brace does not throw: the loader marks itself failed, and
        // toPlaylist returns null.
        write("bad.json", "{\"id\":\"a\"");
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.toPlaylist(context));
    }

    @Test
    public void aCancelDuringTheLoadEndsItCancelled() throws Exception {
        saved("p.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        Context cancelling = new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // What a manager's CANCEL does from the main thread while the worker reads.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                // The state is set before the file is read, so the load must not replace CANCELLED
                // with SUCCEEDED once it has read the file.
                return super.openFileInput(name);
            }
        };
        loader.load(cancelling, "p.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(context));
    }
}
