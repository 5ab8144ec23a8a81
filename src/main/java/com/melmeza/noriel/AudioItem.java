/*
 * Describes one playable track by title, address, description, optional tags and source type; only
 * the address and the type decide whether two items are the same track. The type decides how
 * AudioService opens the track and which of download and share apply. Items travel between
 * components as Parcels, so writeToParcel and the Parcel constructor must keep the same field
 * order, and the type travels as its enum name.
 */
package com.melmeza.noriel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. An asset track's uri is the file name relative to the
 * playlist's folder (for example "track1.wav"); a url or stream track's uri is its http(s)
 * address. Parcelable, since it travels in Bundles and Intents.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from; the lower-case names are the values of the *_track_types arrays.
     */
    public enum Type {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A remote audio file: downloadable and shareable. */
        URL,
        /** A live stream: shareable, never downloaded. */
        STREAM,
        /** An .m3u or .pls list that the expander replaces with its tracks. */
        PLAYLIST;

        /**
         * Case-insensitive; null or an unknown value gives ASSET.
         */
        public static Type fromString(String value) {
            if (value != null) {
                // Trimming and upper-casing with Locale.US let " url " or "Stream" match; anything
                // else, such as "mp3", gives ASSET.
                String wanted = value.trim().toUpperCase(Locale.US);
                for (Type type : values()) {
                    if (type.name().equals(wanted)) {
                        return type;
                    }
                }
            }
            return ASSET;
        }

        /**
         * True for a live stream only.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /** The one shared empty item (see {@link #empty()}). */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        // A null type becomes ASSET. artist, album and year are not set here and start as null.
        this.type = (type != null) ? type : Type.ASSET;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type is read by name through fromString, so an unknown or null name becomes ASSET
        // instead of throwing.
        type = Type.fromString(in.readString());
    }

    /**
     * Returns the one shared empty item, which stands for "no item" and is the same as no real
     * track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both are items with the same uri and type.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Returns false when exactly one of them is null, and true when both are.
            return a == b;
        }
        return a.isSameAs(b);
    }

    /**
     * The same track: same uri and same type. False for null.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Title, description and tags are ignored, while the type counts: the same address as URL
        // and as STREAM gives two different tracks.
        return (uri == null ? other.uri == null : uri.equals(other.uri)) && type == other.type;
    }

    /** A file in the app's assets. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote audio file that can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /** An http(s) link that can be shared: a remote file or a live stream. */
    public boolean isShareableLink() {
        return type == Type.URL || type == Type.STREAM;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor; a new field has to be added to both at
        // the same place.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
