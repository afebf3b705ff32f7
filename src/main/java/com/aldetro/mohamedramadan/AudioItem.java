/*
 * Immutable, parcelable description of one playlist track: its uri, display text and source type.
 * The constructors turn every null string into an empty string and a null type into REMOTE_FILE,
 * so callers can read fields without null checks. The type and the uri's scheme decide whether an
 * item counts as an asset, a downloadable web file or shareable. isSameAs compares uri and title,
 * and it never matches the shared EMPTY placeholder.
 */
package com.aldetro.mohamedramadan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Shared placeholder: isSameAs checks identity with it, so an item with the same empty values
     * is still not the same as EMPTY.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", UrlSourceType.REMOTE_FILE);

    /** An asset name (relative to the playlist's folder) or a URL; the download cache's key. */
    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final String genre;
    public final UrlSourceType type;

    public AudioItem(String uri, String title, String description, UrlSourceType type) {
        this(uri, title, description, type, "", "", "", "");
    }

    public AudioItem(String uri, String title, String description, UrlSourceType type,
                     String album, String artist, String year, String genre) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : UrlSourceType.REMOTE_FILE;
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
    }

    /**
     * A placeholder that is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == UrlSourceType.ASSET;
    }

    /**
     * A file on a web server, which the download cache can keep.
     */
    public boolean isDownloadable() {
        return type == UrlSourceType.REMOTE_FILE && isWebUri();
    }

    /**
     * Whether the uri is a web address worth putting in a shared text.
     */
    public boolean hasShareableUri() {
        return isWebUri();
    }

    private boolean isWebUri() {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        // EMPTY never matches, not even itself, and fields other than uri and title are ignored.
        return other != null && this != EMPTY && other != EMPTY
                && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null a gives false, and isSameAs rejects a null b.
        return a != null && a.isSameAs(b);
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
        // The type is written as its enum name and read back with valueOf, so createFromParcel
        // must read the fields in the same order they are written here.
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    UrlSourceType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
