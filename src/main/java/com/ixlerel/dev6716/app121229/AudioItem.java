/*
 * Parcelable value object for one track, passed between the screens and AudioService in intent
 * extras. Its TrackType decides how the service opens it and whether the cache may download it,
 * and areSame compares two tracks by uri alone.
 */
package com.ixlerel.dev6716.app121229;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name (under the playlist's folder), or the
 * address of a remote file or live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, as the screens' track-type arrays write them.
     */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A remote audio file. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A remote playlist (.m3u or .pls), replaced by its tracks when the playlist is expanded. */
        PLAYLIST;

        /**
         * Only STREAM counts as live; PLAYLIST does not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String type) {
            // Null or empty means ASSET; otherwise case and surrounding spaces are ignored, so "
            // stream " gives STREAM, and any other word makes valueOf throw
            // IllegalArgumentException. Locale.US keeps the upper-casing the same whatever the
            // device's locale.
            return type == null || type.isEmpty() ? ASSET : valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public final String title;
    public final String description;
    public final String uri;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    public AudioItem(String title, String description, String uri, String album, String artist, String year,
            TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    /**
     * A placeholder that is the same track as no other item.
     */
    public static AudioItem empty() {
        // Every field but the type is null, so areSame returns false for it against anything,
        // itself included.
        return new AudioItem(null, null, null, null, null, null, TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // FILE, STREAM and PLAYLIST all count as remote.
        return !isAsset();
    }

    /**
     * A remote file can be downloaded into the audio cache; a live stream never ends, so it can't.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * Whether both are the same track: the same uri, neither null nor empty.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Titles and other fields are ignored: two items with one address but different titles are
        // the same track.
        return a != null && b != null && a.uri != null && !a.uri.isEmpty() && a.uri.equals(b.uri);
    }

    protected AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels as its enum name and is read back with valueOf in the Parcel
        // constructor, so it must not be null; fields are read in this same order.
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
