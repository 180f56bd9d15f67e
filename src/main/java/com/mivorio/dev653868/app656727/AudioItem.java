/*
 * Mutable value for one playlist entry: the constructor fills uri and type with defaults, and
 * album, artist and year are set afterwards. Playback identity comes from isSameAs, which looks
 * only at uri, type and title. The none() sentinel matches nothing, not even an item built from
 * the same empty values. The Type helpers decide what the player, the cache and sharing may do
 * with an entry, and parceling writes all seven fields, the type by name.
 */
package com.mivorio.dev653868.app656727;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can travel in bundles and intents (track info state,
 * SetRingtoneService, the service's CURRENT_ITEM extra).
 */
public class AudioItem implements Parcelable {

    /**
     * Track type, from the strings of R.array.*_track_types: "asset" is a file under
     * assets/(assetFolder), "file" a remote audio file, "stream" a live stream and "playlist" a
     * remote .m3u that the expander replaces by its entries.
     */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * Live streams cannot be cached or set as a sound; their info comes from the status page.
         */
        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * An unknown string counts as a remote file.
         */
        static Type fromString(String value) {
            // Matching is exact and case-sensitive, so "Asset" or null both give FILE.
            if ("asset".equals(value)) {
                return ASSET;
            } else if ("stream".equals(value)) {
                return STREAM;
            } else if ("playlist".equals(value)) {
                return PLAYLIST;
            }
            return FILE;
        }
    }

    /**
     * Its empty uri and title would equal an item built from empty values, so isSameAs excludes it
     * by reference instead.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        // uri is never null after construction, so the equals and startsWith calls below need no
        // check; title and description may stay null.
        this.uri = (uri != null ? uri : "");
        this.title = title;
        this.description = description;
        this.type = (type != null ? type : Type.FILE);
    }

    /**
     * A sentinel that matches no playlist row.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null) {
            return second == null;
        }
        // The reference check lets none() equal itself here even though isSameAs rejects it:
        // areSame(none(), none()) is true.
        return (first == second) || first.isSameAs(second);
    }

    /**
     * Same uri, title and type. Always false against null and none().
     */
    public boolean isSameAs(AudioItem other) {
        if ((other == null) || (other == NONE) || (this == NONE)) {
            return false;
        }
        // Description, album, artist and year are ignored, so an item whose description changed
        // still counts as the same track.
        return uri.equals(other.uri) && (type == other.type)
                && ((title != null) ? title.equals(other.title) : (other.title == null));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files go into the offline cache.
     */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /**
     * A public http(s) URL; asset names and local paths are not worth sharing.
     */
    public boolean hasShareableUri() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by name and restored with valueOf; album, artist and year go last
        // because the constructor does not take them.
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the reads follow the write order uri,
            // title, description, type.
            AudioItem item = new AudioItem(source.readString(), source.readString(),
                    source.readString(), Type.valueOf(source.readString()));
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
