/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type from the intent. setSound copies the file and registers it, throwing
 * on failure. onHandleIntent turns the outcome into a success or error broadcast plus a toast.
 */
package com.aldetro.mohamedramadan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset or a download of its URL) to the public ringtones,
 * notifications or alarms folder, registers it with the media store and makes it the default
 * sound of that type. The result is broadcast locally and shown as a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.aldetro.mohamedramadan.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone. Any type other than notification or alarm also gets
        // the ringtone label here and the ringtones folder in setSound.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        boolean set = false;
        try {
            setSound(item, folder, type);
            set = true;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set " + typeName, e);
        }
        // The type goes back in the broadcast so a receiver can tell which sound it concerns.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type));
        final String text = getString(set ? R.string.sound_set : R.string.unable_to_set_sound, typeName);
        // This code runs off the main thread, so the toast is posted to the main looper. Its text
        // is built beforehand so the Runnable only shows it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; if the folder can't be made, the FileOutputStream below throws.
        dir.mkdirs();
        String name = Uri.parse(item.uri).getLastPathSegment();
        // For example, "adhan.m4a" gives ".m4a", while a null name, a name with no dot, or one
        // whose only dot leads, such as ".hidden", falls back to ".mp3".
        String extension = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".mp3";
        String title = item.title.isEmpty() ? "sound" : item.title;
        // Characters other than letters, digits, underscore, space, dot and hyphen become
        // underscores, so "Fajr: Adhan" is saved as "Fajr_ Adhan.mp3". An existing file of that
        // name is overwritten.
        File file = new File(dir, title.replaceAll("[^\\w .-]", "_") + extension);
        // Assets are opened under the folder when one is given, or else at the item's URI taken as
        // a path. Other items are downloaded from their URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        // Both streams are closed before file.length() is read below, so SIZE is the complete
        // length.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            // Removing any earlier row for this path keeps a repeated copy from adding a second
            // entry.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        } catch (SecurityException e) {
            // Newer media stores refuse a delete that matches no row of this app's.
        }
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        // Only reached after a successful insert, so the default points at the new row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
