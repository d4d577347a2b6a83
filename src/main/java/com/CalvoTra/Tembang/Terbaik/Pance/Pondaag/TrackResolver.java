package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast v1 status page (/7.html on the stream's host and port), whose
 * body is "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" (the title may hold commas).
 * On failure an AudioLoadCallback first gets onAudioLoadError(stream uri, code), code -1 when the
 * server cannot be reached and -3 for a bad page, then onAudioLoaded(AudioLoadResult.empty()), so
 * the screen shows the item without a stream block. A TrackInfoProvider gets the empty result.
 */
public class TrackResolver extends TrackInfoTask<String, AudioLoadResult> {

    public interface AudioLoadCallback {
        void onAudioLoaded(AudioLoadResult result);

        void onAudioLoadError(String uri, int errorCode);
    }

    static final int ERROR_CONNECTION = -1;
    static final int ERROR_BAD_PAGE = -3;
    private static final int TIMEOUT_MILLIS = 15000;

    private final AudioLoadCallback callback;
    private String uri;
    private int errorCode;

    public TrackResolver(TrackInfoProvider provider) {
        super(provider);
        callback = null;
    }

    public TrackResolver(AudioLoadCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected AudioLoadResult doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast v1 answers with the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            AudioLoadResult result = null;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = parse(readPage(connection));
            }
            if (result == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return result;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioLoadResult result) {
        if (callback == null) {
            deliver(result != null ? result : AudioLoadResult.empty());
        } else if (result != null) {
            callback.onAudioLoaded(result);
        } else {
            callback.onAudioLoadError(uri, errorCode);
            callback.onAudioLoaded(AudioLoadResult.empty());
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /** Null when the page is not a SHOUTcast v1 status page. */
    static AudioLoadResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            AudioLoadResult result = new AudioLoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
