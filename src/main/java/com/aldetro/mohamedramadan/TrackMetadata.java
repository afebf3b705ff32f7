package com.aldetro.mohamedramadan;

/** Shoutcast statistics of a live stream, as its server's 7.html page gives them. */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** 1 when the stream is online, 0 when offline. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    TrackMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /** The shared "nothing found" instance; callers compare with it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing on the stream; never null. */
    String getStreamTitle() {
        return streamTitle;
    }
}
