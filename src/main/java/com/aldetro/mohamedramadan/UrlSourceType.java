package com.aldetro.mohamedramadan;

/**
 * The kind of a track, as the screens' *_track_types arrays name it.
 */
public enum UrlSourceType {
    /** A file bundled in the app's assets. */
    ASSET("asset"),
    /** An audio file on a web server, which can be downloaded to the cache. */
    REMOTE_FILE("file"),
    /** A live stream, such as a Shoutcast station. */
    LIVE_STREAM("stream"),
    /** A podcast (RSS) feed, expanded into its episodes. */
    FEED("feed"),
    /** A remote M3U or PLS playlist, expanded into its entries. */
    REMOTE_PLAYLIST("playlist");

    public final String token;

    UrlSourceType(String token) {
        this.token = token;
    }

    /**
     * The type a track-types entry names; an unknown entry is a remote file.
     */
    public static UrlSourceType parse(String token) {
        for (UrlSourceType type : values()) {
            if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                return type;
            }
        }
        return REMOTE_FILE;
    }

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Whether the entry stands for a list of tracks that must be fetched.
     */
    public boolean isExpandable() {
        return this == FEED || this == REMOTE_PLAYLIST;
    }
}
