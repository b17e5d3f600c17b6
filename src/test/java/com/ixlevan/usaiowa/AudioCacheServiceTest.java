/*
 * Tests AudioCacheService without the Android host. Each test builds the service, sends intents
 * straight to onStartCommand, and then runStartedServices takes the intents the service started
 * and runs each job's onHandleIntent on the test thread. The cancel test runs FileDownloader on
 * its own thread instead. A LocalBroadcastManager receiver records every cache and downloader
 * broadcast, along with the notification text shown at each PROGRESS. The until helper idles the
 * main looper while it polls, because background jobs post their results there. StandInServer
 * serves the files, so setUp starts it before each test.
 */
package com.ixlevan.usaiowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The download jobs of AudioCacheService with FileDownloader, started by intents, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the extra keys, the AudioCache action and broadcast names, and the
     * FileDownloader broadcast names.
     */
    private static final String EXTRA = "com.ixlevan.usaiowa.extra.";
    private static final String CACHE = "com.ixlevan.usaiowa.AudioCache.";
    private static final String DOWNLOADER = "com.ixlevan.usaiowa.FileDownloader.";
    /**
     * The served file's length is compared with the cached copy's, and StandInServer.start()
     * returns the directory it serves from.
     */
    private static final String TONE = StandInServer.BASE + "tone-a.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds one text per PROGRESS broadcast: the download notification's text at that moment.
     */
    private final List<CharSequence> progressTexts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (intent.getAction().endsWith(".PROGRESS")) { // what the service's notification shows then
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressTexts.add(shadowOf(manager).getNotification(R.id.audio_download_notification)
                        .extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    };
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Set before the service is created, so the service finds external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT); // as the app's broadcasts carry it
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addAction(DOWNLOADER + "broadcast.PROGRESS");
        filter.addAction(DOWNLOADER + "broadcast.CANCELLED");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter); // after the service's
    }

    /** The broadcast manager outlives each test's application, so its receivers must go, the service's too. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
    }

    @Test
    public void downloadShowsProgressKeepsTheFileAndBroadcastsDownloaded() throws Exception {
        download(TONE, null);
        // While the download ran, the notification text showed the file name.
        assertTrue(progressTexts.contains("tone-a.mp3"));
        // When the download ends, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TONE).state);
        assertTrue(service.isCacheSaved(TONE));
        File file = new File(service.getCachedPath(TONE));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(new File(StandInServer.start(), "tone-a.mp3").length(), file.length());
        assertEquals(TONE, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void autoplayFiresThePlayIntentWhenTheFileIsThere() throws Exception {
        Intent play = new Intent("com.ixlevan.usaiowa.audio.action.PLAY", null, app, AudioService.class);
        // Firing the PendingIntent starts AudioService, which Robolectric only records, so
        // download returns that intent.
        List<Intent> started = download(TONE, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        assertEquals(1, started.size());
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(play.filterEquals(started.get(0)));
        assertTrue(new File(service.getCachedPath(TONE)).exists());
    }

    @Test
    public void aDownloadedFileIsNotFetchedAgain() throws Exception {
        download(TONE, null);
        // A second DOWNLOAD for a file the cache already holds starts no job. It only broadcasts
        // ALREADY_IN_CACHE and sets the state to READY.
        start("DOWNLOAD", TONE);
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(await("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TONE).state);
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndKeepsNoFile() throws Exception {
        String page = StandInServer.BASE + "html/x";
        download(page, null);
        // The answer's HTML content type is refused, and the ERROR broadcast carries the reason in
        // its FILE extra.
        assertEquals("Unacceptable content-type.", await("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(service.isCacheSaved(page));
        assertNoFile(page);
    }

    @Test
    public void cancellingTheRunningDownloadKeepsNoFile() throws Exception {
        // This stream never ends, so the download can only stop by being cancelled.
        String stream = StandInServer.BASE + "stream/tone-a";
        start("DOWNLOAD", stream);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        downloader.startCommand(0, 1); // the endless download runs on the downloader's own thread
        // Waits up to 10 s of real time until the downloader thread reports that it is
        // downloading.
        until(() -> service.getCacheItem(stream).state == CacheItem.CacheState.DOWNLOADING, 10000);
        service.cancelDownload(stream);
        // cancelDownload started a CANCEL intent for FileDownloader; it goes to the same running
        // downloader with start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(stream).state);
        // The copy sees the cancel at its next progress report (2 MB on), then reports CANCELLED again; the queued
        // CANCEL intent must then not count as a download (no ERROR).
        until(() -> received("CANCELLED").size() == 2, 40000);
        // Waits briefly for an ERROR that must not arrive, so that a late one would still fail the
        // assertion below.
        until(() -> !received("ERROR").isEmpty(), 500);
        assertEquals(2, received("CANCELLED").size());
        assertTrue(received("ERROR").isEmpty());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(stream).state);
        assertNoFile(stream);
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        download(TONE, null);
        String path = service.getCachedPath(TONE);
        start("DELETE", TONE);
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCacheSaved(TONE));
    }

    @Test
    public void aSavedCacheIsKnownAfterTheServiceIsCreatedAgain() throws Exception {
        download(TONE, null);
        // SAVE_CACHE starts a job that writes the cache to t.dat; runStartedServices runs that
        // job.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"), 0, 1);
        runStartedServices();
        service.onDestroy();
        AudioCacheService.registerCache("t.dat", null); // as after the process has gone
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // A newly created service knows nothing of the saved entry until it loads the file.
        assertFalse(service.isCacheSaved(TONE));
        service.setCurrentFile("t.dat"); // loads the file, as LOAD_CACHE reloads the current one
        runStartedServices();
        assertTrue(service.isCacheSaved(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TONE).state);
        assertTrue(new File(service.getCachedPath(TONE)).exists());
    }

    /** Sends DOWNLOAD and runs the jobs it starts; returns the other intents started (AudioService's). */
    private List<Intent> download(String uri, PendingIntent autoplay) throws Exception {
        Intent intent = new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
        if (autoplay != null) {
            // Autoplay needs both extras: the flag and the PendingIntent to fire once the file is
            // there.
            intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        service.onStartCommand(intent, 0, 1);
        return runStartedServices();
    }

    private void start(String action, String uri) {
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
    }

    /** Runs the job of each started IntentService on this thread and delivers the broadcasts; returns the others. */
    private List<Intent> runStartedServices() throws Exception {
        List<Intent> others = new ArrayList<>();
        // After each job, idle delivers the broadcasts the job posted before the next started
        // intent is taken. AudioService intents are collected but not run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                others.add(intent);
            } else {
                @SuppressWarnings("unchecked")
                ServiceController<?> job = Robolectric.buildService((Class) Class.forName(name), intent).create();
                // getDeclaredMethod finds only methods the class itself declares, so each job
                // class must declare onHandleIntent itself. It is protected, hence setAccessible.
                Method onHandleIntent = job.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(job.get(), intent);
                job.destroy();
            }
        }
        return others;
    }

    private Intent await(String action) throws InterruptedException {
        until(() -> !received(action).isEmpty(), 10000);
        // Returns the first matching broadcast. If none arrived within 10 s, get(0) throws.
        return received(action).get(0);
    }

    private List<Intent> received(String action) {
        // Matches by suffix, so one action name covers both the AudioCache and the FileDownloader
        // prefixes.
        return broadcasts.stream().filter(i -> i.getAction().endsWith("." + action)).collect(Collectors.toList());
    }

    private void assertNoFile(String uri) {
        String path = service.getCachedPath(uri);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    /** Delivers the main thread's work (where the background jobs post their results) until condition holds. */
    private static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        // On timeout it returns without failing, and the caller's assertions decide. Between
        // checks it idles the looper and sleeps 10 ms.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
