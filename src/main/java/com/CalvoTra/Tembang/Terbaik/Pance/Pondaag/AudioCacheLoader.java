package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;

/**
 * Reads the cache map saved in the app's files dir under FILENAME and registers it with
 * AudioCacheService.registerCache before it reports LOADED. A missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = read(this, filename);
            if (cache != null) {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map saved under filename in the files dir, null when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws Exception {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        String json = new String(new AtomicFile(file).readFully(), "UTF-8");
        return AudioCacheMap.fromJson(json, AudioCacheService.defaultCacheSize());
    }
}
