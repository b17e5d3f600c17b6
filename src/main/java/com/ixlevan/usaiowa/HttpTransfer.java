package com.ixlevan.usaiowa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP GET for the file downloader: opens a connection, checks its content type and copies its body into a file,
 * reporting progress to a {@link TransferListener} that may stop the copy.
 */
public final class HttpTransfer {

    /**
     * Follows a copy: told the total size, asked how many bytes go between reports, and told the bytes copied so far.
     */
    public interface TransferListener {
        /**
         * @return the number of bytes to copy between two progress reports.
         */
        int getChunkSize();

        /**
         * @return true to stop the copy (cancelled).
         */
        boolean onProgress(long downloadedBytes);

        /**
         * @param totalBytes the body's length, or 0 when the server does not say.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpTransfer() {
    }

    /**
     * Connects a GET request to spec.
     * @param acceptHeader the Accept header, or null for none.
     * @param userAgent the User-Agent header, or null for the platform's.
     * @param connectTimeout milliseconds to wait for the connection.
     * @param readTimeout milliseconds to wait for each read.
     * @throws IOException when spec is not an http(s) URL or the server cannot be reached.
     */
    static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(spec).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + spec);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.connect();
        return connection;
    }

    /**
     * True when the response's media type (without parameters such as charset) is one of mimeTypes.
     */
    static boolean isContentTypeIn(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int parameters = contentType.indexOf(';');
        if (parameters >= 0) {
            contentType = contentType.substring(0, parameters);
        }
        return mimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the response body into file. The bytes go to file's name plus ".part" first, and that file is renamed
     * to file only when the copy is complete, so a failed or stopped copy leaves no file behind. Progress is reported
     * at the start, after each chunk and at the end; when the listener answers true the copy stops and its bytes are
     * dropped. The connection is closed in any case.
     * @throws IOException when the server answers an error status or the transfer or the file fails.
     */
    static void copyToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        File part = new File(file.getPath() + ".part");
        try {
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = listener.getChunkSize();
            boolean stopped = listener.onProgress(0);
            long copied = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (copied - reported >= chunkSize) {
                        reported = copied;
                        stopped = listener.onProgress(copied);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!stopped && copied != reported) {
                stopped = listener.onProgress(copied);
            }
            if (!stopped && !part.renameTo(file)) {
                throw new IOException("Unable to rename " + part + " to " + file.getName());
            }
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
