package com.aldetro.mohamedramadan;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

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
    /** Play order: order[position] is an item index. */
    private int[] order;
    private int currentIndex = -1;

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        this.folder = this.id;
        this.items = new ArrayList<>(items);
        order = identity(this.items.size());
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
        int position = positionOf(currentIndex);
        if (position < 0) {
            currentIndex = order[0];
        } else {
            currentIndex = order[(position + order.length - 1) % order.length];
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
        int position = positionOf(currentIndex);
        if (position < 0) {
            currentIndex = order[0];
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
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
        order = identity(items.size());
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<Integer> rest = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (i != currentIndex) {
                    rest.add(i);
                }
            }
            Collections.shuffle(rest, new Random());
            int position = 0;
            if (isValidIndex(currentIndex)) {
                order[position++] = currentIndex;
            }
            for (int index : rest) {
                order[position++] = index;
            }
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
        for (int i = 0; i < order.length; i++) {
            if (order[i] != other.order[i] || !items.get(i).isSameAs(other.items.get(i))) {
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

    List<AudioItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    private int positionOf(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static int[] identity(int size) {
        int[] identity = new int[size];
        for (int i = 0; i < size; i++) {
            identity[i] = i;
        }
        return identity;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. (Written by the playlist
     * model issue.)
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, SUCCEEDED, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a running load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in epoch milliseconds. */
        public volatile long timestamp;

        private final Playlist playlist;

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
            throw new UnsupportedOperationException("not written yet");
        }

        /**
         * The playlist that load read, or null.
         */
        public Playlist toPlaylist(Context context) {
            throw new UnsupportedOperationException("not written yet");
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("not written yet");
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
     * (expand). (Written by the playlist model issue.)
     */
    public static class PlaylistExpander {

        /** The playlist's key, which becomes its id and folder. */
        public String path;
        public String title;
        public String author;
        public String description;
        public String category;
        public String artwork;
        public String ownerName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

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
            throw new UnsupportedOperationException("not written yet");
        }

        /**
         * Adds the entries, fetching each feed or remote playlist over HTTP and adding its tracks.
         * Checks for cancel between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            throw new UnsupportedOperationException("not written yet");
        }

        /**
         * The playlist, which may have no tracks; null when expanding failed or was cancelled.
         */
        public Playlist build() {
            throw new UnsupportedOperationException("not written yet");
        }

        /** Safe to call from another thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            throw new UnsupportedOperationException("not written yet");
        }

        public boolean isRunning() {
            throw new UnsupportedOperationException("not written yet");
        }
    }
}
