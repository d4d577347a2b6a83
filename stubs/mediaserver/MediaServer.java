/*
 * Stand-in media server. The app's songs, feed and radio come from a song host that can't be had,
 * so this small JDK-only server plays its part on this machine (the app's remote entries point at
 * http://localhost:18080/):
 *   GET /files/NAME  a file of the folder `files/` beside this source (remote track, podcast feed
 *                    and its episodes, an html page), with Content-Type and Content-Length;
 *   GET /live        a live radio channel: an endless WAV stream of the channel's songs, in step
 *                    with the channel clock, until the listener hangs up;
 *   GET /7.html      the channel's SHOUTcast v1 status page:
 *                    <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 * Run: java stubs/mediaserver/MediaServer.java [port]   (Java 11+ single-file launch; port 18080)
 * From tests: MediaServer server = MediaServer.start(port, folder); ... server.stop();
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int DEFAULT_PORT = 18080;
    /** Configured SHOUTcast values: listener limit and bitrate (kbps; 8 kHz 8-bit mono is 64). */
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64;
    /** The live channel's songs (files of the folder) and their titles; each plays SONG_SECONDS. */
    static final String[] LIVE_FILES = {"remote.wav", "episode1.wav", "episode2.wav"};
    static final String[] LIVE_TITLES = {"Stand-in Radio: Tone A", "Stand-in Radio: Tone B", "Stand-in Radio: Tone C"};
    static final int SONG_SECONDS = 10;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path folder;
    private final long startMillis = System.currentTimeMillis();
    private final byte[][] songs = new byte[LIVE_FILES.length][];
    private byte[] wavFormat;   // the "fmt " chunk of the first song: the stream's format
    private int byteRate;
    private volatile boolean serving;
    private int listeners;
    private int peakListeners;
    private final Map<String, Integer> listenersByAddress = new HashMap<>();

    private MediaServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        for (int i = 0; i < LIVE_FILES.length; i++) {
            songs[i] = readWavData(Files.readAllBytes(this.folder.resolve(LIVE_FILES[i])), i == 0);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(executor);
    }

    /** Starts a server on port (0: any free port) serving folder; see port(). */
    public static MediaServer start(int port, Path folder) throws IOException {
        MediaServer mediaServer = new MediaServer(port, folder);
        mediaServer.serving = true;
        mediaServer.server.start();
        return mediaServer;
    }

    public void stop() {
        serving = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        // Single-file launch: the code source is this .java file, and files/ lies beside it.
        Path source = Paths.get(MediaServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path home = Files.isRegularFile(source) ? source.getParent() : Paths.get("stubs", "mediaserver");
        MediaServer mediaServer = start(port, home.resolve("files"));
        System.out.println("Media server on http://localhost:" + mediaServer.port() + "/ serving " + mediaServer.folder);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            Path file = folder.resolve(name).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".xml")) return "application/rss+xml";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** Streams the channel from where its clock stands, in real time, until the client goes. */
    private void serveLive(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);   // chunked: no length
            OutputStream out = exchange.getResponseBody();
            out.write(streamHeader());
            long position = channelPosition();
            int chunk = byteRate / 10;
            while (serving) {
                out.write(channelBytes(position, chunk));
                out.flush();
                position += chunk;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up, or the server stops
        } finally {
            synchronized (this) {
                listeners--;
                listenersByAddress.merge(address, -1, Integer::sum);
                listenersByAddress.remove(address, 0);
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String status;
        synchronized (this) {
            status = listeners + "," + (serving ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenersByAddress.size() + "," + BITRATE + "," + nowPlaying();
        }
        byte[] body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The title of the song the channel plays now. */
    private String nowPlaying() {
        return LIVE_TITLES[(int) (channelPosition() / songLength() % songs.length)];
    }

    private long songLength() {
        return (long) byteRate * SONG_SECONDS;
    }

    private long channelPosition() {
        return (System.currentTimeMillis() - startMillis) * byteRate / 1000;
    }

    /** length bytes of the channel from position: each song's tone repeated for SONG_SECONDS. */
    private byte[] channelBytes(long position, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            long p = position + i;
            byte[] song = songs[(int) (p / songLength() % songs.length)];
            bytes[i] = song[(int) (p % songLength() % song.length)];
        }
        return bytes;
    }

    /** A WAV header in the songs' format with an open-ended length. */
    private byte[] streamHeader() {
        byte[] header = new byte[12 + wavFormat.length + 8];
        put(header, 0, "RIFF");
        putInt(header, 4, 0xFFFFFFFF);
        put(header, 8, "WAVE");
        System.arraycopy(wavFormat, 0, header, 12, wavFormat.length);
        put(header, 12 + wavFormat.length, "data");
        putInt(header, 16 + wavFormat.length, 0xFFFFFFFF);
        return header;
    }

    /** The sample bytes of a WAV file; the first song's "fmt " chunk sets the stream format. */
    private byte[] readWavData(byte[] wav, boolean takeFormat) throws IOException {
        int at = 12;
        while (at + 8 <= wav.length) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = getInt(wav, at + 4);
            if (id.equals("fmt ") && takeFormat) {
                wavFormat = Arrays.copyOfRange(wav, at, at + 8 + size);
                byteRate = getInt(wav, at + 16);
            } else if (id.equals("data")) {
                return Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + size));
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("no WAV data");
    }

    private static int getInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static void put(byte[] b, int at, String ascii) {
        System.arraycopy(ascii.getBytes(StandardCharsets.US_ASCII), 0, b, at, ascii.length());
    }
}
