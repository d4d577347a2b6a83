package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
    private static final String PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.uri != null && item.uri.length() > 0) {
                File file = copyTrack(item, folder, type);
                Uri uri = register(file, item.title, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "unable to set the sound", e);
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title + ".mp3";
        }
        File file = new File(dir, name.replace('/', '_'));
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Updates the MediaStore row of the file, or adds one, flagged for the type.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                getContentResolver().update(uri, values, null, null);
                return uri;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return getContentResolver().insert(contentUri, values);
    }
}
