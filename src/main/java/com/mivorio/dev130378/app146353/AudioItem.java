/*
 * Describes a playlist entry with its uri, text fields and kind, and passes between components as
 * a Parcelable. Track identity rests on the uri alone, so two items with different titles but one
 * uri count as the same track. The kind decides how a track is played and whether the cache may
 * download it or the screens may share it.
 */
package com.mivorio.dev130378.app146353;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, an asset file under the playlist's folder, or a remote
 * file. The uri is the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in a screen's track_types array as "stream", "asset", "remote"
     * or "playlist". A playlist entry is a remote .m3u or .pls file that expanding a playlist
     * replaces with the tracks it lists.
     */
    public enum TrackType {
        STREAM,
        ASSET,
        REMOTE,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The kind a track_types entry names; IllegalArgumentException for any other word. */
        public static TrackType parse(String name) {
            // trim and toUpperCase with Locale.US make " Stream " parse as STREAM on any device
            // locale. A Turkish locale, for instance, would otherwise turn the i of "playlist"
            // into a dotted capital that matches no constant.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * The empty item is REMOTE with an empty uri, so it is neither downloadable nor shareable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** An asset file name under the playlist's folder, or a URL. */
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for "no track"; compared by reference. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that the audio cache can download. */
    public boolean isDownloadable() {
        // Both the kind and an http or https prefix are required; a REMOTE entry with any other
        // scheme is not downloaded.
        return type == TrackType.REMOTE && isWebUri(uri);
    }

    /** True when the uri is a web address that can go into a shared text. */
    public boolean hasPublicUrl() {
        return !isAsset() && isWebUri(uri);
    }

    /** The same track: the same uri. False for null. */
    public boolean isSameTrack(AudioItem other) {
        // Reference equality is tried first. After that a null uri never matches, so two items
        // without uris are the same track only when they are one object.
        return other != null && (other == this || (uri != null && uri.equals(other.uri)));
    }

    /** True when both are null or both are the same track. */
    public static boolean isSame(AudioItem first, AudioItem second) {
        // first == second covers the case where both are null. A null first with a non-null second
        // gives false.
        return first == second || (first != null && first.isSameTrack(second));
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name and read back with valueOf, so the write and read orders
        // must stay aligned and the type must not be null.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
