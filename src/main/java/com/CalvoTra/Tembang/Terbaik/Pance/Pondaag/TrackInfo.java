package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Tags read from a track; a missing tag is an empty string.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
