package com.ixlevan.usaiowa;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Starts stubs/StreamServer.java once for the test run, on the port the station data name, serving a copy of
 * stubs/www that a test may change (status.txt, files).
 */
final class StandInServer {
    static final int PORT = 8765;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";
    /** The served folder, kept in a system property: each Robolectric sandbox loads this class anew. */
    private static final String FOLDER = "standin.folder";

    private StandInServer() {
    }

    static synchronized File start() throws Exception {
        if (System.getProperty(FOLDER) != null) {
            return new File(System.getProperty(FOLDER));
        }
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            throw new IllegalStateException("port " + PORT + " is in use: another server would answer the tests");
        } catch (IOException e) {
            // free, as it should be
        }
        File folder = Files.createTempDirectory("stand-in").toFile();
        for (File file : new File("stubs/www").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/StreamServer.java", String.valueOf(PORT), folder.getPath())
                .redirectErrorStream(true).redirectOutput(new File(folder.getParentFile(), folder.getName() + ".log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && server.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                System.setProperty(FOLDER, folder.getPath());
                return folder;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    /** Writes the stand-in's status.txt, or deletes it when lines is empty, so that /7.html answers 404. */
    static void setStatus(String... lines) throws Exception {
        Path status = new File(start(), "status.txt").toPath();
        if (lines.length == 0) {
            Files.deleteIfExists(status);
        } else {
            Files.write(status, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
    }
}
