package com.aldetro.mohamedramadan;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with its play order (shuffle), repeat mode and current track.
 * Indices are item indices; -1 means no current track.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the playlist moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** A stable key such as "Audio554439/playlist_1"; also the assets folder of its tracks. */
    public String id = "";
    public String title = "";
    public String folder = "";
    public String author = "";
    public String description = "";
    public String category = "";
    public String artwork = "";
    /** Class name of the screen that owns the playlist. */
    public String ownerName = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order under SHUFFLE: order[position] is an item index; null until shuffled. */
    private int[] order;
    private int currentIndex = -1;

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        this.folder = this.id;
        this.items = new ArrayList<>(items);
    }

    /**
     * Whether a screen's tracks include an entry that must be fetched and expanded (a feed or a
     * remote playlist), so the playlist manager has to build and keep the list.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (UrlSourceType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's; nothing to check.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the track before the current one in play order; from the first it wraps to the
     * last. With no current track it takes the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = currentPosition();
        if (position < 0) {
            currentIndex = itemAt(0);
        } else {
            currentIndex = itemAt((position + items.size() - 1) % items.size());
        }
    }

    /**
     * Moves to the next track in play order. A finished track (COMPLETED) is played again under
     * ONE_TRACK, and at the end of the list stops unless ALL_TRACKS is on; a MANUAL move always
     * goes on, wrapping to the first track.
     *
     * @return false when there is no next track: the current index is then -1
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        int position = currentPosition();
        if (position < 0) {
            currentIndex = itemAt(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < items.size()) {
            currentIndex = itemAt(position + 1);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(0);
        } else {
            currentIndex = -1;
            return false;
        }
        return true;
    }

    /**
     * Makes a new play order: random under SHUFFLE, starting with the current track, and the
     * list's own order under SEQUENTIAL.
     */
    public void shuffle() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            order = null;
            return;
        }
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, new Random());
        order = new int[items.size()];
        int position = 0;
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (int index : rest) {
            order[position++] = index;
        }
    }

    /**
     * Whether the other is the same logical playlist (the same id).
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * Whether the other holds the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (itemAt(i) != other.itemAt(i) || !items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist (id) with the same tracks in the same play order.
     */
    @Override
    public boolean equals(Object other) {
        return other == this
                || other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** The item index at a position of the play order. */
    private int itemAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order[position] : position;
    }

    /**
     * The current track's position in the play order, or -1. A list set to SHUFFLE that has no
     * shuffled order yet (its mode was set after it was built or loaded) gets one first.
     */
    private int currentPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        for (int i = 0; i < items.size(); i++) {
            if (itemAt(i) == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int count; (count = reader.read(buffer)) != -1; ) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, SUCCEEDED, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a running load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in epoch milliseconds. */
        public volatile long timestamp;

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

        private Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException, another read error
         * IOException; content that is not a playlist leaves the loader FAILED without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            LoadState current;
            do {
                current = state;
                if (current == LoadState.CANCELLED) {
                    return;
                }
            } while (!STATE.compareAndSet(this, current, LoadState.RUNNING));
            String text;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                text = read(in);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.getString("uri"), item.optString("title"),
                            item.optString("description"), UrlSourceType.valueOf(item.getString("type")),
                            item.optString("album"), item.optString("artist"), item.optString("year"),
                            item.optString("genre")));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title"), items);
                loaded.folder = json.optString("folder", loaded.id);
                loaded.author = json.optString("author");
                loaded.description = json.optString("description");
                loaded.category = json.optString("category");
                loaded.artwork = json.optString("artwork");
                loaded.ownerName = json.optString("ownerName");
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                timestamp = json.optLong("timestamp", context.getFileStreamPath(filename).lastModified());
                playlist = loaded;
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.SUCCEEDED);
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
            }
        }

        /**
         * The playlist that load read, or null.
         */
        public Playlist toPlaylist(Context context) {
            return state == LoadState.SUCCEEDED ? playlist : null;
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its timestamp.
         * The file is written under a temporary name and then renamed, so a reader never sees
         * half a playlist.
         */
        public void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist)
                            .put("year", item.year).put("genre", item.genre));
                }
                text = new JSONObject().put("version", 1).put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("author", playlist.author)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("ownerName", playlist.ownerName)
                        .put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", items).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File file = context.getFileStreamPath(filename);
            File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
            try {
                Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot rename " + temp + " to " + file);
                }
            } finally {
                temp.delete();
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist: on a screen from its four track arrays (withResources), in a playlist
     * manager from the same arrays' strings, fetching and expanding each feed or remote playlist
     * (expand).
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 15000;
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        /** The playlist's key, which becomes its id and folder. */
        public String path;
        public String title;
        public String author = "";
        public String description = "";
        public String category = "";
        public String artwork = "";
        public String ownerName = "";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four arrays, with no network access.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], UrlSourceType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, fetching each feed or remote playlist over HTTP and adding its tracks.
         * Checks for cancel between entries. A failed fetch makes build return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    UrlSourceType type = UrlSourceType.parse(types[i]);
                    if (type == UrlSourceType.FEED) {
                        addFeed(files[i]);
                    } else if (type == UrlSourceType.REMOTE_PLAYLIST) {
                        addRemotePlaylist(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                state = PlaylistLoader.LoadState.SUCCEEDED;
            } catch (IOException | XmlPullParserException e) {
                Log.w("PlaylistExpander", "Cannot expand " + path, e);
                state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        /**
         * The playlist, which may have no tracks; null when expanding failed or was cancelled.
         */
        public Playlist build() {
            if (cancelled || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(path, title, items);
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.ownerName = ownerName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Safe to call from another thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private static HttpURLConnection open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + url);
            }
            return connection;
        }

        /**
         * Adds each item of an RSS feed that has an enclosure: its title and description, the
         * author (the item's, else the channel's) as artist, the channel's title as album.
         */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = open(url);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                Map<String, String> channel = new HashMap<>();
                Map<String, String> item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new HashMap<>();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && item != null) {
                        item.put("url", parser.getAttributeValue(null, "url"));
                    } else if (event == XmlPullParser.START_TAG
                            && ("title".equals(name) || "description".equals(name) || "author".equals(name))) {
                        (item != null ? item : channel).put(name, parser.nextText().trim());
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (item.get("url") != null) {
                            String artist = item.containsKey("author") ? item.get("author") : channel.get("author");
                            items.add(new AudioItem(item.get("url"), item.get("title"), item.get("description"),
                                    UrlSourceType.REMOTE_FILE, channel.get("title"), artist, "", ""));
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Adds each entry of an M3U or PLS playlist as a remote file, titled by its #EXTINF or
         * TitleN line when it has one.
         */
        private void addRemotePlaylist(String url) throws IOException {
            HttpURLConnection connection = open(url);
            String text;
            try {
                text = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            String[] lines = text.split("\r?\n");
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                Map<Integer, String[]> entries = new TreeMap<>();
                for (String line : lines) {
                    Matcher matcher = PLS_ENTRY.matcher(line.trim());
                    if (matcher.matches()) {
                        Integer number = Integer.valueOf(matcher.group(2));
                        if (!entries.containsKey(number)) {
                            entries.put(number, new String[2]);
                        }
                        entries.get(number)["file".equalsIgnoreCase(matcher.group(1)) ? 0 : 1] = matcher.group(3);
                    }
                }
                for (String[] entry : entries.values()) {
                    if (entry[0] != null) {
                        items.add(new AudioItem(new URL(new URL(url), entry[0]).toString(), entry[1], "",
                                UrlSourceType.REMOTE_FILE));
                    }
                }
                return;
            }
            String extinfTitle = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    extinfTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(new URL(url), line).toString(), extinfTitle, "",
                            UrlSourceType.REMOTE_FILE));
                    extinfTitle = null;
                }
            }
        }
    }
}
