package com.garvevik.doorbell;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: an asset of the app, a file on a web server, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the sound comes from. The track types of the resource arrays name these kinds, in any
     * case; an unknown type counts as LOCAL.
     */
    public enum Kind {
        /**
         * Parcels store these names and fromType matches them, so renaming a constant changes
         * both.
         */
        LOCAL, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static Kind fromType(String type) {
            for (Kind kind : values())
                if (kind.name().equalsIgnoreCase(type == null ? "" : type.trim()))
                    return kind;
            return LOCAL;
        }
    }

    /**
     * One shared instance, returned by empty().
     */
    private static final AudioItem EMPTY = new AudioItem(Kind.LOCAL, "", "");

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them. An unknown kind name
            // throws IllegalArgumentException.
            AudioItem item = new AudioItem(Kind.valueOf(in.readString()), in.readString(), in.readString());
            // The parcelled name and location replace the values the constructor derived.
            item.name = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.location = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    final Kind kind;
    // asset file name (within the playlist's folder) or URL
    final String path;
    String name, title, artist, album, year, description, location;

    AudioItem(Kind kind, String path, String title) {
        this.kind = kind;
        this.path = path;
        this.title = title;
        // The name is the last part of the path, for example "a.wav" for "http://host/x/a.wav".
        this.name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        // The location starts out as the path.
        this.location = path;
    }

    /** The one empty item: no path, no title. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** An asset packed with the app. */
    boolean isLocal() {
        return kind == Kind.LOCAL;
    }

    /** The path is a web link, which can be shared. */
    boolean isLinked() {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /** A file on a web server, which the audio cache can download. */
    boolean isCacheable() {
        return kind == Kind.REMOTE && isLinked();
    }

    /** Both items are there and name the same sound, paths compared without case. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two null or blank paths both normalize to "" and count as the same track.
        return a != null && b != null && normalizePath(a.path).equalsIgnoreCase(normalizePath(b.path));
    }

    /** Trims the path and drops trailing slashes: " http://h/a.wav/ " gives "http://h/a.wav". */
    static String normalizePath(String path) {
        String result = path == null ? "" : path.trim();
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem) other;
        // Unlike isSameTrack, paths are compared with case, and titles too. A null title equals
        // the title "null".
        return kind == item.kind && normalizePath(path).equals(normalizePath(item.path))
                && String.valueOf(title).equals(String.valueOf(item.title));
    }

    @Override
    public int hashCode() {
        // Uses only the normalized path, so equal items always hash alike.
        return normalizePath(path).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(kind.name());
        out.writeString(path);
        out.writeString(title);
        out.writeString(name);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(location);
    }
}
