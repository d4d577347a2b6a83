/*
 * Downloads run one at a time on the IntentService worker thread, while onStartCommand runs on the
 * main thread first for every intent. That lets a CANCEL enter the shared cancelled set at once,
 * where the worker sees it before a download starts and after each read. A download passes through
 * these checks: cancelled, already present, HTTP status, content type, copy into the part file,
 * then rename over TO_PATH. Each outcome is a broadcast built from the request's own extras, so
 * receivers can tell which request it answers.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, through a ".part" file that is renamed
 * when complete. Without OVERWRITE a file already at TO_PATH is kept and reported as downloaded.
 * A response of a type in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the running
 * or queued download of its FROM_URI. Results go out as local broadcasts that carry every extra of
 * the request (AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT included).
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    /**
     * Used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Progress broadcasts come at most this often, plus one when the byte count reaches the total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** URIs whose download is to stop; a CANCEL is taken off once its turn in the queue comes. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen at once, while an earlier download may still be running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs before super queues the intent, so a download already on the worker stops
            // at its next read.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The CANCEL is queued as well, and onHandleIntent clears its entry when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Downloads of this URI queued before the CANCEL have already been refused by now; a
            // request queued after it runs normally.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if (fromUri == null || toPath == null) {
            return;
        }
        if (cancelled.contains(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        // An existing target counts as complete.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // The part file sits beside the target and is deleted in the finally block; after a
        // successful rename it is gone, so that delete does nothing.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any other code, 206 included, is an error.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + fromUri);
                return;
            }
            // For example "Audio/MPEG; charset=x" becomes "audio/mpeg", so refused types only
            // match when given in lower case without parameters.
            String type = contentType(connection);
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                broadcast(intent, "ERROR", "Unacceptable content type " + type + " " + fromUri);
                return;
            }
            if (copy(intent, connection, part)) {
                // With OVERWRITE the old file is removed before the rename; failure of either step
                // reaches the catch below as an ERROR.
                if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                    throw new IOException("Unable to write " + toPath);
                }
                broadcast(intent, "DOWNLOADED", null);
            } else {
                broadcast(intent, "CANCELLED", null);
            }
        } catch (IOException e) {
            // This also covers timeouts and a malformed FROM_URI, which throws
            // MalformedURLException.
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removes a partial file left by a cancel or an error.
            part.delete();
        }
    }

    /** Writes the response body to part, with PROGRESS broadcasts; false when cancelled. */
    private boolean copy(Intent intent, HttpURLConnection connection, File part) throws IOException {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // This is -1 when the server gives no length; then done never equals total, and the time
        // interval alone drives progress.
        long total = connection.getContentLength();
        long done = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read, so the chunk just read is dropped; the caller deletes
                // the part file.
                if (cancelled.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.elapsedRealtime();
                // lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
                // chunk normally triggers a broadcast.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                    lastProgress = now;
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    /** The response's MIME type without parameters, lower case; "" when not given. */
    private static String contentType(HttpURLConnection connection) {
        String type = connection.getContentType();
        if (type == null) {
            return "";
        }
        int end = type.indexOf(';');
        return (end >= 0 ? type.substring(0, end) : type).trim().toLowerCase(Locale.US);
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, FROM_URI and TO_PATH included.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = broadcastIntent(request, name);
        if (errorMessage != null) {
            // Only ERROR broadcasts carry a message.
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
