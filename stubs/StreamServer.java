// Stand-in for the stations' internet radio servers (SHOUTcast v1 streams, their 7.html status page, and the playlist and audio files they host); not the real servers.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Tiny HTTP/1.0 server for testing the radio app against local stations.
 * Usage: java stubs/StreamServer.java [PORT] [FOLDER]  (defaults: 8765, stubs/www)
 */
public class StreamServer {
    private static final int CHUNK = 16 * 1024;      // bytes written per step of a live stream
    private static final long PAUSE_MS = 100;        // pause between steps, so a stream does not spin
    private static final String[] STATUS_KEYS = {"listeners", "status", "peak", "max", "unique", "bitrate", "title"};

    private final Path folder;

    StreamServer(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/www");
        StreamServer server = new StreamServer(folder);
        ExecutorService pool = Executors.newCachedThreadPool();
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Serving " + server.folder + " on http://127.0.0.1:" + port + "/");
            while (true) {
                Socket client = listener.accept();
                pool.execute(() -> server.handle(client));
            }
        }
    }

    private void handle(Socket client) {
        try (client; OutputStream out = client.getOutputStream()) {
            client.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            // Icy-MetaData request headers are dropped here, so no icy-metaint header is sent and
            // no title blocks appear in the audio, unlike a SHOUTcast server, which puts the
            // current title into the stream when a client asks for it.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // request headers are not needed
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            boolean head = method.equals("HEAD");
            System.out.println(requestLine);
            if (parts.length < 2 || !(head || method.equals("GET"))) {
                sendText(out, "405 Method Not Allowed", head);
                return;
            }
            String path = parts[1].replaceFirst("[?#].*", "");
            try {
                path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                sendText(out, "400 Bad Request", head);
                return;
            }
            route(path, out, head);
        } catch (IOException e) {
            // client went away or sent garbage: nothing more to do for this connection
        }
    }

    private void route(String path, OutputStream out, boolean head) throws IOException {
        if (path.equals("/7.html")) {
            sendStatus(out, head);
        } else if (path.startsWith("/stream/") && path.length() > "/stream/".length()) {
            sendStream(path.substring("/stream/".length()), out, head);
        } else if (path.startsWith("/html/")) {
            send(out, "200 OK", "text/html", "<html><body>not audio</body></html>".getBytes(StandardCharsets.UTF_8), head);
        } else {
            sendFile(path, out, head);
        }
    }

    /** SHOUTcast v1 style status page, re-read from status.txt at every request. */
    private void sendStatus(OutputStream out, boolean head) throws IOException {
        Path statusFile = folder.resolve("status.txt");
        if (!Files.isRegularFile(statusFile)) {
            sendText(out, "404 Not Found", head);
            return;
        }
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(statusFile, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        StringBuilder csv = new StringBuilder();
        for (String key : STATUS_KEYS) {
            // Keys missing from status.txt are sent as 0, and a missing title as empty; a real
            // server fills every field from its own live state.
            csv.append(csv.length() == 0 ? "" : ",").append(values.getOrDefault(key, key.equals("title") ? "" : "0"));
        }
        String body = "<html><body>" + csv + "</body></html>";
        send(out, "200 OK", "text/html", body.getBytes(StandardCharsets.UTF_8), head);
    }

    /** Endless live stream: one mp3 file sent again and again until the client leaves. */
    private void sendStream(String name, OutputStream out, boolean head) throws IOException {
        Path audio = folder.resolve(name + ".mp3").normalize();
        if (!audio.getParent().equals(folder) || !Files.isRegularFile(audio)) {
            try (Stream<Path> files = Files.list(folder)) {
                audio = files.filter(p -> p.getFileName().toString().endsWith(".mp3") && Files.isRegularFile(p))
                        .sorted().findFirst().orElse(null);
            }
        }
        if (audio == null) {
            sendText(out, "404 Not Found", head);
            return;
        }
        byte[] data = Files.readAllBytes(audio);
        // The stream answer starts with an HTTP/1.0 status line, whereas a SHOUTcast v1 server
        // answers a stream request with ICY 200 OK.
        String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name.replaceAll("[\r\n]", "")
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (head || data.length == 0) {
            return;
        }
        try {
            while (true) {   // ends when a write fails because the client has gone
                for (int offset = 0; offset < data.length; offset += CHUNK) {
                    out.write(data, offset, Math.min(CHUNK, data.length - offset));
                    out.flush();
                    Thread.sleep(PAUSE_MS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A plain file from the folder; paths that would leave the folder are answered 404. */
    private void sendFile(String path, OutputStream out, boolean head) throws IOException {
        Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)
                || !file.toRealPath().startsWith(folder.toRealPath())) {
            sendText(out, "404 Not Found", head);
            return;
        }
        send(out, "200 OK", contentType(file.getFileName().toString()), Files.readAllBytes(file), head);
    }

    private static String contentType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
        switch (ext) {
            case "pls": return "audio/x-scpls";
            case "m3u": return "audio/x-mpegurl";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "html": return "text/html";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static void sendText(OutputStream out, String status, boolean head) throws IOException {
        send(out, status, "text/plain", (status + "\n").getBytes(StandardCharsets.UTF_8), head);
    }

    private static void send(OutputStream out, String status, String type, byte[] body, boolean head)
            throws IOException {
        String headers = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }
}
