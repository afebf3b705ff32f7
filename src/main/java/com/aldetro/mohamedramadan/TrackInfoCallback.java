package com.aldetro.mohamedramadan;

/** Receives the tags read by {@link AssetInfoTask} or {@link RemoteInfoTask}, on the UI thread. */
interface TrackInfoCallback {
    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
