package com.selririx.lagunatal2018;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a Playlist. uri is an asset file name (relative to the playlist's folder) or a web
 * address; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /** Where a track's sound comes from; the lower-case names are the values of the track-type arrays. */
    public enum StreamInfo {
        /** A file shipped in the app's assets. */
        ASSET,
        /** A file at a web address: streamed, or downloaded into the cache. */
        REMOTE,
        /** A live stream: played as it comes, never downloaded. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", null, null, StreamInfo.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamInfo streamInfo;

    public AudioItem(String uri, String title, String description, StreamInfo streamInfo) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamInfo = streamInfo;
    }

    /** The "no item" placeholder; it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean isAsset() {
        return streamInfo == StreamInfo.ASSET;
    }

    /** Played from the network, so it can also be downloaded (unless live). */
    public boolean isStreamable() {
        return streamInfo != StreamInfo.ASSET;
    }

    /** Shared texts carry the address only when it is one others can open. */
    public boolean isShowingUrl() {
        return URLUtil.isNetworkUrl(uri);
    }

    /** Same source and title; copies of a track in other Playlist instances match too. */
    public boolean matches(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(streamInfo.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamInfo = StreamInfo.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
