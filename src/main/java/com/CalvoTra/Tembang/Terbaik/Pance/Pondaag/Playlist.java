package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, shuffle and repeat modes and the player's
 * state. PlaylistExpander builds one from the screen's resource arrays, turning podcast feeds into
 * their episodes; PlaylistLoader saves it to and loads it from a JSON file in the files dir.
 */
public class Playlist
{
    private static final String TAG = "Playlist";

    // the entry types of the AudioNNNNNN_track_types arrays
    private static final String TYPE_STREAM = "stream";
    private static final String TYPE_PODCAST = "podcast";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL}

    /** The owning screen's class name. */
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    /** The folder under assets that holds the bundled tracks, e.g. "Audio547855/playlist_1". */
    public String assetFolder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    // The play order in SHUFFLE mode: order[p] is the index of the p-th track played. Null until
    // the first shuffle.
    private int[] order;

    private Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    public int size()
    {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range clears the current track. */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The first index of the same track (AudioItem.isSameAs), or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    /** The first index of a track with this uri, or -1. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /** False for null. */
    public boolean hasSameId(Playlist other)
    {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Same id, the same tracks in the same places, and the same current track. */
    public boolean matches(Playlist other)
    {
        if (!hasSameId(other) || other.size() != size() || other.currentIndex != currentIndex)
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        return true;
    }

    /** The other playlist plays the same tracks in the same order as this one. */
    public boolean sharesOrderWith(Playlist other)
    {
        if (other == null || other.size() != size())
            return false;
        for (int p = 0; p < items.size(); p++)
            if (!items.get(trackAt(p)).isSameAs(other.items.get(other.trackAt(p))))
                return false;
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE mode, starting with the current track. The list
     * itself keeps its order.
     */
    public void shuffle()
    {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                rest.add(i);
        Collections.shuffle(rest);
        int[] newOrder = new int[items.size()];
        int p = 0;
        if (isValidIndex(currentIndex))
            newOrder[p++] = currentIndex;
        for (int i : rest)
            newOrder[p++] = i;
        order = newOrder;
    }

    /**
     * Moves to the previous track in play order (the shuffled order in SHUFFLE mode), or to the
     * first when there is no current track. Before the first track, OFF stays put and the other
     * repeat modes wrap to the last. Returns false when it did not move.
     */
    public boolean previous()
    {
        if (items.isEmpty())
            return false;
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null)
            shuffle();
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0)
        {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the next track in play order (the shuffled order in SHUFFLE mode), or to the first
     * when there is no current track. A MANUAL advance leaves the track even in ONE_TRACK mode.
     * After the last track, OFF stays put and the other repeat modes wrap to the first. Returns
     * false when it did not move.
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null)
            shuffle();
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size())
        {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    // the index of the track at play position p
    private int trackAt(int p)
    {
        return (shuffleMode == ShuffleMode.SHUFFLE && order != null) ? order[p] : p;
    }

    // the play position of the track at index
    private int positionOf(int index)
    {
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null)
        {
            for (int p = 0; p < order.length; p++)
                if (order[p] == index)
                    return p;
        }
        return index;
    }

    public static void logState()
    {
    }

    /** True when an entry of the arrays is a podcast feed, which only EXPAND can turn into tracks. */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0)
                return true;
        return false;
    }

    /**
     * Builds a playlist from the four parallel arrays of files, titles, descriptions and types.
     * "audio" entries are asset file names or http URLs, "stream" entries live stream URLs, and
     * "podcast" entries RSS feed URLs, fetched and replaced by their episodes (a feed that cannot
     * be read is dropped). expand runs on a worker thread; cancel may come from any thread.
     */
    public static class PlaylistExpander
    {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        /** How the playlist is filled; AUTOMATIC is the only mode. */
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The owning screen's class name; it becomes Playlist.id. */
        public String ownerClassName;
        /** The asset folder; it becomes Playlist.assetFolder. */
        public String path;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            this.ownerClassName = id;
            this.title = title;
        }

        /** expand with the string arrays of these resource ids. */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = RUNNING;
            try
            {
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    if (TYPE_PODCAST.equals(types[i]))
                        addEpisodes(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                TYPE_STREAM.equals(types[i]) ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO));
                }
            }
            finally
            {
                state = DONE;
            }
            return this;
        }

        // Adds each <item> of the RSS feed that has an <enclosure url>, as an audio track.
        private void addEpisodes(String feedUrl)
        {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try
            {
                HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection = conn;
                try
                {
                    if (cancelled)
                        return;
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    InputStream in = conn.getInputStream();
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
                    {
                        if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
                        {
                            episode = null;
                        }
                        else if (event == XmlPullParser.START_TAG)
                        {
                            String name = parser.getName();
                            if ("item".equals(name))
                            {
                                episode = new AudioItem(null, "", "", AudioItem.Type.AUDIO);
                                episodes.add(episode);
                            }
                            else if (episode != null && "title".equals(name))
                                episode.title = parser.nextText().trim();
                            else if (episode != null && "description".equals(name))
                                episode.description = parser.nextText().trim();
                            else if (episode != null && "enclosure".equals(name))
                                episode.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                    in.close();
                }
                finally
                {
                    connection = null;
                    conn.disconnect();
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                Log.w(TAG, "Could not read the feed " + feedUrl, e);
                return;
            }
            for (AudioItem episode : episodes)
                if (!TextUtils.isEmpty(episode.uri))
                    items.add(episode);
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(ownerClassName, items);
            playlist.assetFolder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops expand at the next entry or feed element, aborting a feed being read. */
        public void cancel()
        {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** expand is working. */
        public boolean isRunning()
        {
            return state == RUNNING;
        }

        /** expand has not started yet. */
        public boolean isPending()
        {
            return state == PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, stamped with the time of saving, and loads
     * it back. Runs on a worker thread; setting mode to CANCELLED from another thread cancels it.
     */
    public static class PlaylistLoader
    {
        public enum LoaderMode {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        public volatile LoaderMode mode = LoaderMode.IDLE;
        /** When the loaded or saved playlist was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is none. A
         * file that is not a saved playlist leaves the loader failed; a cancel leaves it
         * cancelled.
         */
        public void load(Context context, String fileName) throws IOException
        {
            if (!setMode(LoaderMode.LOADING))
                return;
            String text;
            try
            {
                text = readAll(context.openFileInput(fileName));
            }
            catch (IOException e)
            {
                setMode(LoaderMode.FAILED);
                throw e;
            }
            if (isCancelled())
                return;
            try
            {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setMode(LoaderMode.LOADED);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                Log.w(TAG, "Not a saved playlist: " + fileName, e);
                setMode(LoaderMode.FAILED);
            }
        }

        /** The playlist that load read, or the one this loader was made with. */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        /** Writes the playlist, stamped with the current time. A cancelled loader writes nothing. */
        public void save(Context context, String fileName) throws IOException
        {
            if (!setMode(LoaderMode.SAVING))
                throw new InterruptedIOException("Saving " + fileName + " was cancelled");
            try
            {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                setMode(LoaderMode.SAVED);
            }
            catch (JSONException e)
            {
                setMode(LoaderMode.FAILED);
                throw new IOException(e);
            }
            catch (IOException e)
            {
                setMode(LoaderMode.FAILED);
                throw e;
            }
        }

        public boolean isCancelled()
        {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean hasFailed()
        {
            return mode == LoaderMode.FAILED;
        }

        /** Loading or saving is under way. */
        public boolean isRunning()
        {
            return mode == LoaderMode.LOADING || mode == LoaderMode.SAVING;
        }

        /** Neither load nor save has started yet. */
        public boolean isPending()
        {
            return mode == LoaderMode.IDLE;
        }

        // A cancel is never overwritten.
        private boolean setMode(LoaderMode newMode)
        {
            if (mode == LoaderMode.CANCELLED)
                return false;
            mode = newMode;
            return true;
        }

        private static String readAll(InputStream in) throws IOException
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) != -1; )
                    text.append(buffer, 0, n);
                return text.toString();
            }
            finally
            {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("assetFolder", playlist.assetFolder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("uri", item.uri);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("type", item.type.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            JSONArray jsonItems = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < jsonItems.length(); i++)
            {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem item = new AudioItem(string(jsonItem, "uri"), string(jsonItem, "title"),
                        string(jsonItem, "description"), AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.artist = string(jsonItem, "artist");
                item.album = string(jsonItem, "album");
                item.year = string(jsonItem, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(string(json, "id"), items);
            playlist.assetFolder = string(json, "assetFolder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }

        // null for a key that put left out because its value was null
        private static String string(JSONObject json, String key) throws JSONException
        {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
