/*
 * IntentService that loads one cache index file, named by the FILENAME extra, from app storage on
 * its worker thread. It publishes the map it read under that name, then reports the outcome as a
 * local broadcast whose action ends in LOADED, ERROR or FILE_NOT_FOUND.
 */
package com.aldetro.mohamedramadan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from app storage and publishes it with
 * AudioCacheService.putCache before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.example.audioapp.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(EXTRA + "FILENAME");
        final File file = getFileStreamPath(name);
        // Stays FILE_NOT_FOUND when the file is absent, and nothing is published then.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCache(name, AudioCacheMap.readFrom(file, AudioCacheService.defaultCapacity(), null));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // MERGE_AND_DELETE is echoed back, or false when the request lacked it, so the receiver
        // gets the request's flag along with the name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", name)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
