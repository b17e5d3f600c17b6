package com.ixlevan.usaiowa;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file (asset or remote), as AssetInfoTask and RemoteInfoTask read them. A tag the file lacks is
 * null; description is not read from tags and stays null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    /** The tags of the file the retriever was given. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
