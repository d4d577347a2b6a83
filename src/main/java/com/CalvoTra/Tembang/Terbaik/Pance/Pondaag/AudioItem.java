package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (uri is a file name relative to the playlist's asset
 * folder), a remote file, or a live stream (uri is an http URL). Parcelable, so it can travel in
 * intent extras.
 */
public class AudioItem implements Parcelable
{
    /** The kind of track. */
    public enum Type
    {
        AUDIO, STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that stands for "no track": it is the same as no real item. */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    /** A bundled asset: the uri has no scheme. */
    public boolean isAsset()
    {
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    /** A remote file that can be downloaded to the cache; live streams cannot. */
    public boolean isCacheable()
    {
        return hasShareableUri() && !type.isLiveStream();
    }

    /** The uri is a remote (http or https) address that means something to others. */
    public boolean hasShareableUri()
    {
        if (uri == null)
            return false;
        String scheme = Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The same track: same uri, title and type. */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && type == other.type;
    }

    /** Null-safe isSameAs: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.isSameAs(b);
    }

    protected AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
