package com.melbetor.ringtones_2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the url is the path relative to the playlist folder;
 * otherwise it is the remote address. The string fields may be null; the track type never is.
 */
public final class AudioItem implements Parcelable {

    public final String url, title, artist, album, year, description;
    public final String genre, shoutcast;
    public final TrackType trackType;

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.URL);

    public AudioItem(String url, String title, String artist, String album, String year,
                     String description, TrackType trackType) {
        this(url, title, artist, album, year, description, "", "", trackType);
    }

    public AudioItem(String url, String title, String artist, String album, String year,
                     String description, String genre, String shoutcast, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.genre = genre;
        this.shoutcast = shoutcast;
        this.trackType = trackType;
    }

    /** The "no item" item: its url is empty, so it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both items are present and the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** True when the other item has the same non-empty url, the same title and the same type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.length() > 0 && url.equals(other.url)
                && (title == null ? other.title == null : title.equals(other.title))
                && trackType == other.trackType;
    }

    /** True for a file packaged under assets/. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** True for a remote track, which can be saved to the cache (callers exclude live streams). */
    public boolean isDownloadable() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    /** True when the share text carries the track's address: remote files and streams. */
    public boolean shouldShareUrl() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(genre);
        dest.writeString(shoutcast);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
