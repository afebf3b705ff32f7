/*
 * IntentService that records one finished download in a named cache index and writes that index
 * back to app storage. It uses the map published under the name, or else reads the file, or else
 * starts an empty map. It marks KEY as cached at PATH in the DOWNLOADED state and writes the file.
 * It then broadcasts SAVED with the path and autoplay extras, or ERROR on an I/O failure.
 */
package com.aldetro.mohamedramadan;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.aldetro.mohamedramadan.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY saved at PATH) in the cache AUDIO_CACHE_FILENAME, which is not
 * the current one, and writes that cache's index file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.audioapp.extra.";
    private static final String BROADCAST = "com.example.audioapp.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground with the saver's notification while it works.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        // Built as ERROR first, and only a completed write switches its action to SAVED, so any
        // IOException leaves the error broadcast.
        final Intent result = new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key);
        try {
            final File file = getFileStreamPath(name);
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.defaultCapacity(), null)
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // The path is set before the flag and state, all on one entry, which setPath creates
            // when the key is new.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            map.writeTo(file);
            result.setAction(BROADCAST + "SAVED")
                    .putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException ignored) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
