package com.ixlevan.usaiowa;

/**
 * The status of a live stream as its SHOUTcast server reports it on 7.html. empty() is the shared "no data" value,
 * compared by identity.
 */
public class TrackResult {
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source connected (the stream is on the air). */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackResult empty() {
        return EMPTY;
    }

    /** The song on the air, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
