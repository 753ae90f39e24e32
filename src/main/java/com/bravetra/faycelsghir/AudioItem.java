package com.bravetra.faycelsghir;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist, built from one entry of a screen's four track arrays or from one item
 * of a podcast feed.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, parsed from a `*_track_types` array value ("asset", "url",
     * "live_stream" or "podcast", any case).
     */
    public enum TrackType {
        /** A file in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A remote audio file; it can be downloaded to the cache. */
        URL,
        /** A live stream: it has no end and is never cached. */
        LIVE_STREAM,
        /** A podcast feed: expanding the playlist replaces it by the feed's items. */
        PODCAST;

        public static TrackType parse(String value) {
            return valueOf(value.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A sentinel that is the same track as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.URL);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files can be downloaded for offline play; streams and assets cannot. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** Remote tracks share their URL; an asset's path means nothing outside the app. */
    public boolean hasShareableUrl() {
        return type != TrackType.ASSET && url != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
