package com.ixlevan.usaiowa;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up the status of a live stream on its SHOUTcast v1 server: execute(streamUrl) reads
 * scheme://host:port/7.html, whose body is one line "current,status,peak,max,unique,bitrate,song title".
 * The listener gets the TrackResult; on failure it first gets onError(streamUrl, code), then
 * onResult(TrackResult.empty()), so that the station shows the track without stream data.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackResult> {
    /** The server could not be reached or read, or did not answer 200. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered, but not with a 7.html status line. */
    static final int ERROR_NOT_7HTML = -3;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /** Called on the main thread, never after the task was cancelled. */
    public interface Listener {
        void onResult(TrackResult result);

        /** url is the stream URL given to execute; code is -1 (unreachable, not 200) or -3 (not a 7.html line). */
        void onError(String url, int code);
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            page = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        TrackResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_7HTML;
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            listener.onError(streamUrl, errorCode);
            result = TrackResult.empty();
        }
        listener.onResult(result);
    }

    // SHOUTcast v1 sends 7.html only to browsers (to others it sends the stream), hence the User-Agent.
    private static String read(URL url) throws IOException {
        HttpURLConnection connection = HttpTransfer.openConnection(url.toString(), null, "Mozilla/5.0",
                TIMEOUT_MS, TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The values of a 7.html page, or null when it holds no such line. The song title may contain commas. */
    private static TrackResult parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length != 7) {
            return null;
        }
        try {
            return new TrackResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                    Html.fromHtml(values[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
