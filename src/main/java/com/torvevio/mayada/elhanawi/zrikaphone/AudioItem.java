package com.torvevio.mayada.elhanawi.zrikaphone;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Parcelable, since the activity keeps it in its instance state and
 * hands it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /**
     * How a track is reached; the names match R.array.Audio254884_track_types ("asset", "file",
     * "live").
     */
    public enum Type {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Case and surrounding blanks are ignored. An unknown or missing type counts as FILE, the
         * plain remote or local file.
         */
        public static Type fromString(String value) {
            if (value != null) {
                String name = value.trim().toUpperCase(Locale.ROOT);
                for (Type type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", null, Type.FILE);

    public String uri, title, description, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    /**
     * Remote URIs (files and live streams) may be shown, as in share text; asset paths are not.
     */
    public boolean isUriVisible() {
        return type == Type.FILE || type == Type.LIVE;
    }

    /**
     * A FILE track whose URI is http or https.
     */
    public boolean isDownloadable() {
        if (type != Type.FILE || uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Two nulls are the same; a null and an item are not; otherwise equals decides.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b);
    }

    /**
     * The URI without surrounding blanks; "" for null.
     */
    public static String normalizeUri(String uri) {
        return (uri == null) ? "" : uri.trim();
    }

    /**
     * One shared item with an empty URI and title, for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((type != null) ? type.name() : null);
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
