package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to that file in the
 * app's files dir and reports SAVED, or ERROR when there is no such map or the write fails. It is
 * started with startForegroundService, so each start enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (Exception e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Replaces the file filename in the files dir with the map, whole or not at all. */
    static void write(Context context, String filename, AudioCacheMap cache) throws Exception {
        byte[] bytes = cache.toJson().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(bytes);
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out);
            throw e;
        }
    }

    /** The foreground notification of the cache services, on the "audio_cache" channel. */
    static void enterForeground(Service service, int id) {
        String title = service.getString(R.string.audio_manager_notification_channel);
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }
}
