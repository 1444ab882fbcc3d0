/*
 * Describes one playlist track and sorts its uri into asset, remote or cacheable kinds. It carries
 * the track across a Parcel field by field. Two tracks count as the same item when their trimmed
 * uris match ignoring case, while equals needs every field to match exactly.
 */
package com.meltano.liichki.jonon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset item's uri is a path in the assets, relative to the playlist's
 * folder; a network file or a live stream has an http(s) uri.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds named by the track-types array.
     */
    public enum TrackType
    {
        FILE,
        STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    /**
     * empty() hands out this one shared instance, so changing its public fields changes it for
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType trackType;


    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes FILE; createFromParcel relies on this and sets the real type
        // afterwards.
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }


    static AudioItem empty()
    {
        return EMPTY;
    }


    /**
     * Trims the uri; null becomes "".
     */
    static String normalizeUri(String uri)
    {
        return uri != null ? uri.trim() : "";
    }


    /**
     * The same track: both present and with the same uri, compared case-insensitively.
     */
    static boolean isSameItem(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }


    boolean isRemote()
    {
        String s = normalizeUri(uri).toLowerCase(Locale.US);
        return s.startsWith("http://") || s.startsWith("https://");
    }


    boolean isAsset()
    {
        String s = normalizeUri(uri);
        // Any non-empty uri without "://" is an asset path, such as "songs/a.mp3"; an empty uri is
        // neither an asset nor remote.
        return s.length() > 0 && !s.contains("://");
    }


    boolean isCacheable()
    {
        // Live streams are remote but never cached, since they have no end to download.
        return isRemote() && !trackType.isLiveStream();
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && trackType == other.trackType;
    }


    @Override
    public int hashCode()
    {
        // Only the trimmed uri is hashed; items that are equal have identical uris, so they hash
        // alike.
        return normalizeUri(uri).hashCode();
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The write order must match the read order in createFromParcel. The type travels as its
        // constant name, so renaming a constant breaks reading it back.
        out.writeString(trackType.name());
    }


    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Arguments run left to right, so this read takes the sixth string, the description,
            // after year.
            AudioItem item = new AudioItem(uri, title, in.readString(), null);
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
