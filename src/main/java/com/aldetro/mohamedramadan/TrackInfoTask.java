package com.aldetro.mohamedramadan;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups a screen runs while its progress dialog shows, so the
 * screen can cancel whichever one is running. A cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
