/*
 * Reads the track, folder and sound type from the intent extras, has store copy the track into
 * shared storage and register it, then makes the returned MediaStore Uri the default of that type.
 * store picks the target folder and the MediaStore columns from the type, opens the source stream,
 * and passes it to copy, which writes it to a file or a MediaStore output stream. Any IOException
 * or RuntimeException along the way is logged, and the ERROR broadcast is still sent.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * the RingtoneManager types). The track (a bundled asset under AUDIO_FOLDER, or a remote URL) is
 * copied to the shared Ringtones, Notifications or Alarms folder, registered in the MediaStore
 * and made the default of that type. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Shared prefix for the intent extra keys and the broadcast actions, so the outcome action is
     * PREFIX + "RINGTONE_SET" or PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR when the item or its uri is missing or empty, or when any step throws.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // When the extra is absent the type falls back to TYPE_RINGTONE.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.uri != null && item.uri.length() > 0) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
                // Reached only after setActualDefaultRingtoneUri returns without throwing.
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "unable to set the sound", e);
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the shared folder of the type and registers it in the MediaStore,
     * flagged for the type. From Android 10 the MediaStore places the file; before, it is written
     * to the folder's path and any row for that path is replaced.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including unexpected values, goes to the
        // Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For a uri such as "songs/a.mp3" this gives "a.mp3"; without a last segment the title
        // plus ".mp3" is used instead.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title + ".mp3";
        }
        // The MIME type comes from the file extension; when none is known, audio/mpeg is stored.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For types 1, 2 and 4 exactly one of these three flags is true; any other type sets none
        // of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An asset path joins the folder and the uri, so folder "audio" with uri "a.mp3" opens
        // "audio/a.mp3"; otherwise the uri is opened as a URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // The row is inserted first, and its Uri then supplies the output stream the bytes
                // are copied into.
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Read after copy has closed the file, so it holds the full copied length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // Removes any earlier row for the same path, so repeated calls do not leave duplicate
            // entries.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            return getContentResolver().insert(contentUri, values);
        } finally {
            // Closes the input on every branch; copy closes the output itself.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A null stream from openOutputStream becomes an IOException, which the caller reports as
        // ERROR.
        if (out == null) {
            throw new IOException("no output");
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
