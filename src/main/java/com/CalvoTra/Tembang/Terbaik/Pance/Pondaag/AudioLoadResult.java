package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * A live stream's SHOUTcast v1 status (the page /7.html). empty() is one shared instance that
 * stands for "no status": callers compare with it by reference.
 */
public class AudioLoadResult {
    private static final AudioLoadResult EMPTY = new AudioLoadResult();

    public int currentListeners;
    /** Non-zero while the stream has a source connected (online). */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static AudioLoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
