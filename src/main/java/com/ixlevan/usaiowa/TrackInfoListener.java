package com.ixlevan.usaiowa;

/**
 * Receives on the main thread the tags read by AssetInfoTask or RemoteInfoTask: null when the file could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
