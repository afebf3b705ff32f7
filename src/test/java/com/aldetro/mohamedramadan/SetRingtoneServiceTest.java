/*
 * Runs SetRingtoneService's request handler directly on the test thread against an in-memory
 * provider registered in place of the media store. The same intent is handled twice, and the main
 * looper is then idled so the toast appears. The checks cover the toast text, the copied file in
 * the public ringtones directory, the one media row left and the default ringtone URI.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The device's media store as an app targeting SDK 28 sees it: rows carry their file's path.
     * (Robolectric's own media store refuses the path column.)
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Every inserted ContentValues is kept in insertion order. The inserted counter supplies
         * row ids starting at 1 and is never lowered by a delete.
         */
        final List<ContentValues> rows = new ArrayList<>();
        int inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns the content URI with id 1 appended, the second with id 2,
            // and so on.
            return ContentUris.withAppendedId(uri, ++inserted);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int before = rows.size();
            // Only the first selection argument is used, compared with each row's DATA path; the
            // selection string itself is ignored. The return value is the number of rows removed.
            rows.removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0]));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aBundledTrackBecomesTheDefaultRingtone() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY makes the service's content resolver calls reach
        // this instance, whose rows the test then reads.
        MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, AudioServiceTest.TONE_1)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio554439/playlist_1")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // The second run must replace the first run's row rather than add one. Hence exactly one
        // row is expected, and its id is 2, from the second insert.
        service.onHandleIntent(intent);
        // The toast is posted to the main looper and shows only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Set as ringtone", ShadowToast.getTextOfLatestToast());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Tone 440 Hz.wav");
        // The file's length must equal the asset's, so the whole asset track1.wav is copied under
        // the item's title.
        assertEquals(context.getAssets().openFd("Audio554439/playlist_1/track1.wav").getLength(), file.length());
        assertEquals(1, mediaStore.rows.size());
        assertEquals(file.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(true, mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The default ringtone points at the row from the second insert, id 2.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
