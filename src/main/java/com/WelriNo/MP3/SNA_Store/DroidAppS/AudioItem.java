/*
 * Parcelable value describing one track. uri, title, description and Type are fixed at
 * construction, while artist, album and year stay settable for metadata found later. Two tracks
 * are the same when their type and uri match, whatever their titles. Type.of maps the names in the
 * playlist config to a Type. The parcel holds seven strings in a fixed order that CREATOR reads
 * back in the same order.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its type tells where the audio comes from.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from, as the playlists' track type arrays name it.
     */
    enum Type {
        /** A file in the app's assets. */
        ASSET,
        /** A file on a web server, which can be downloaded. */
        FILE,
        /** A live stream on a stream server. */
        STREAM,
        /** A playlist file (M3U) that lists other tracks; expanding a playlist replaces it. */
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a track type array names: "asset", "file", "stream" or "playlist". Any other
         * name goes by the uri: an .m3u file is a playlist, a web address a file, the rest assets.
         */
        static Type of(final String name, final String uri) {
            // Name matching ignores case and surrounding spaces, so " Stream " gives STREAM.
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            if (uri != null && uri.toLowerCase().endsWith(".m3u")) {
                return PLAYLIST;
            }
            return isWebUri(uri) ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    final String uri;
    final String title;
    final String description;
    final Type type;
    /**
     * Left null until set; they are written and read as nullable parcel strings.
     */
    String artist;
    String album;
    String year;

    AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for none; callers compare it by identity. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both are the same track. */
    static boolean areSame(final AudioItem a, final AudioItem b) {
        // A null item and a non-null item are never the same.
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean isWebUri(final String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: the same kind of source at the same uri. */
    boolean isSameAs(final AudioItem other) {
        // Title and metadata take no part, so the same track under another title in another
        // playlist still matches.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    boolean isDownloadable() {
        // A FILE whose uri is not http or https is not downloadable.
        return type == Type.FILE && isWebUri(uri);
    }

    /** A web address others can open; asset uris mean nothing outside the app. */
    boolean hasShareableUri() {
        return (type == Type.FILE || type == Type.STREAM) && isWebUri(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type goes into the parcel as its name, so CREATOR's Type.valueOf must find that
        // name. Renaming a constant breaks the reading of a parcel written with the old name.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the three reads land in uri, title and
            // description in the order they were written.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
