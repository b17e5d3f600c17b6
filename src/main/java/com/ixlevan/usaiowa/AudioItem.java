package com.ixlevan.usaiowa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its address and the kind of track it is. Made only by Playlist; passed in
 * bundles and intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named as in the track_types resources ("stream", "file", "asset", "playlist").
     */
    public enum TrackType {
        /** a live stream (http URL): played, never cached */
        STREAM,
        /** a remote audio file (http URL): downloadable */
        FILE,
        /** an audio file under assets/&lt;playlist folder&gt;/ */
        ASSET,
        /** a PLS or M3U file, only before expansion: the expander turns it into live streams */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.STREAM);

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public TrackType type;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The shared item that stands for "no item"; it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are non-null with the same uri and title. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    public boolean isSameAs(AudioItem o) {
        return areSame(this, o);
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** True for an http(s) address worth sharing: a live stream or a remote file. */
    public boolean isRemote() {
        return type == TrackType.STREAM || type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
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
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String uri = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(title, description, uri, type == null ? null : TrackType.valueOf(type));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
