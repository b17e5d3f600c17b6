/*
 * Keeps an in-memory map of audio cache entries tied to one named cache file, starts downloads
 * into that map's directory and has the map saved to and loaded from files in the background. Four
 * local-broadcast receivers, registered in onCreate, react to results from FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater: they update item states in
 * currentCache, keep the set of pending download keys and the foreground count in step, and
 * rebroadcast AudioCache events for the rest of the app. Maps are handed between the service and
 * its helpers through the static filename registry. A load of a file that is still being saved is
 * queued until the saver reports back. Each started download raises the foreground count, and the
 * last one to finish saves any changes and drops the notification.
 */
package com.ixlevan.usaiowa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder that wraps this instance, and every AudioCacheBinder getter or
 * setter here simply forwards to currentCache. After onDestroy, when currentCache is null, those
 * methods do nothing or return empty defaults.
 */
public class AudioCacheService extends Service implements AudioCacheBinder {

    /**
     * The system's notification manager.
     */
    private NotificationManager notificationManager;

    /**
     * The notification builder for display the download progress.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The number of downloads holding the foreground notification. When this
     * reaches zero, the service leaves the foreground.
     */
    private int foregroundCount;

    /**
     * Broadcasts messages within the app.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Receives broadcasts from the File Downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A broadcast is acted on only if it names a non-empty source URI and either names the
         * current cache file or refers to a URI that currentCache already holds. Broadcasts about
         * other files or unknown URIs fall through, except for the DOWNLOADED hand-off to
         * AudioCacheUpdater further down.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared against each FileDownloader action in turn, and at most one
            // of these blocks matches any given broadcast.
            String action = intent.getAction();
            boolean currentFile = false;
            String filename = intent.getStringExtra(
                    "com.ixlevan.usaiowa.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra never counts as the current file, because the null check
            // comes first and equals is only called on a non-null string.
            if (filename != null && filename.equals(currentFilename)) {
                currentFile = true;
            }
            // A download first reported here is marked pending as well, even if it was started
            // elsewhere. Because pendingDownloads is a set, adding a key that downloadFile already
            // added changes nothing.
            if ("com.ixlevan.usaiowa.FileDownloader.broadcast.DOWNLOADING".equals(
                    action)) {
                String fromUri = intent.getStringExtra(
                        "com.ixlevan.usaiowa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || currentCache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "com.ixlevan.usaiowa.extra.TO_PATH");
                    currentCache.setStatus(fromUri,
                            CacheItem.CacheState.DOWNLOADING);
                    // The key is marked pending before the DOWNLOADING event goes out, so a
                    // listener that reacts to the broadcast by asking isPending gets true.
                    markPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // The flag is set before the status change so that the STATUS_CHANGE broadcast from
            // cacheListener goes out only after the item is already flagged.
            if ("com.ixlevan.usaiowa.FileDownloader.broadcast.DOWNLOADED".equals(
                    action)) {
                String fromUri = intent.getStringExtra(
                        "com.ixlevan.usaiowa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || currentCache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "com.ixlevan.usaiowa.extra.TO_PATH");
                    currentCache.setFlag(fromUri, true);
                    currentCache.setStatus(fromUri,
                            CacheItem.CacheState.DOWNLOADED);
                    // The autoplay PendingIntent is fired before the pending bookkeeping. A
                    // cancelled intent is ignored, so the rest of the completion handling still
                    // runs.
                    if (intent.getBooleanExtra(
                            "com.ixlevan.usaiowa.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                (PendingIntent) intent.getParcelableExtra(
                                        "com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // wasPending has to be read before the key is removed on the next lines.
                    // foregrounded is also true for any download of the current file, even one
                    // that was never marked pending.
                    boolean wasPending = isPending(fromUri);
                    boolean foregrounded = currentFile || wasPending;
                    // An empty set is replaced by null. markPending recreates it and isPending
                    // treats null as "nothing pending".
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // The count is clamped at zero, so one more completion than there were starts
                    // leaves it at 0. For example, two downloads started give a count of 2; the
                    // first DOWNLOADED gives 1 and changes nothing, and the second gives 0, which
                    // saves the map if changed and removes the notification.
                    if (foregrounded) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for a cache file that is not the current one
                // is recorded in that file through AudioCacheUpdater.
                if (!currentFile && filename != null &&
                        !filename.isEmpty() &&
                        fromUri != null &&
                        !fromUri.isEmpty()) {
                    // This hand-off does not depend on currentCache: any completed download for a
                    // different, non-empty cache file is sent to AudioCacheUpdater so that it can
                    // be recorded in that file. If currentCache also holds the URI, both this
                    // block and the one above run.
                    String toPath = intent.getStringExtra(
                            "com.ixlevan.usaiowa.extra.TO_PATH");
                    if (toPath != null && !toPath.isEmpty()) {
                        // The service is addressed explicitly by class, with the SET_DOWNLOADED
                        // action and no data URI.
                        Intent serviceIntent = new Intent(
                                "com.ixlevan.usaiowa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The filename, KEY and PATH extras are written
                            // afterwards so that they take precedence over any copied values.
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra(
                                "com.ixlevan.usaiowa.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.ixlevan.usaiowa.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.ixlevan.usaiowa.extra.PATH", toPath);
                        // startForegroundService is used here, while the saver is also started
                        // this way and the loader and downloader use plain startService.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            // Progress only rewrites the shared notification. It changes neither the item state
            // nor the foreground count.
            if ("com.ixlevan.usaiowa.FileDownloader.broadcast.PROGRESS".equals(
                    action)) {
                String fromUri = intent.getStringExtra(
                        "com.ixlevan.usaiowa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || currentCache.hasEntry(fromUri))) {
                    // A missing extra reads as 0, so a download of unknown size shows a progress
                    // bar whose maximum is 0.
                    long progressBytes = intent.getLongExtra(
                            "com.ixlevan.usaiowa.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra(
                            "com.ixlevan.usaiowa.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra(
                            "com.ixlevan.usaiowa.extra.TO_PATH");
                    // Keeps only the part after the last separator, and backslash is tried only if
                    // there is no slash. For example "/data/cache/a.mp3" gives "a.mp3",
                    // "dir\b.mp3" gives "b.mp3", and a null path leaves the text empty.
                    String toName = "";
                    if (toPath != null) {
                        toName = toPath;
                        int index = toName.lastIndexOf('/');
                        if (index < 0) {
                            index = toName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            toName = toName.substring(index + 1);
                        }
                    }
                    // The builder is shared, so this content text and progress stay on it until
                    // the next download or progress update overwrites them.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toName)
                            .setProgress((int) totalBytes, (int) progressBytes,
                                    false)
                            .build();
                    // Using the same id that startForeground used updates the foreground
                    // notification in place instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            // A cancellation releases the foreground slot the same way a completion does, but it
            // sends no AudioCache broadcast of its own. The STATUS_CHANGE from cacheListener is
            // the only notice listeners get.
            if ("com.ixlevan.usaiowa.FileDownloader.broadcast.CANCELLED".equals(
                    action)) {
                String fromUri = intent.getStringExtra(
                        "com.ixlevan.usaiowa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || currentCache.hasEntry(fromUri))) {
                    currentCache.setStatus(fromUri,
                            CacheItem.CacheState.CANCELLED);
                    // As in the DOWNLOADED branch, a download of the current file counts as
                    // holding the foreground even if it is not in the pending set.
                    boolean wasPending = currentFile || isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A downloader error sets the ERROR state and then sends exactly one AudioCache ERROR
            // broadcast, before the pending bookkeeping runs.
            if ("com.ixlevan.usaiowa.FileDownloader.broadcast.ERROR".equals(
                    action)) {
                String fromUri = intent.getStringExtra(
                        "com.ixlevan.usaiowa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFile || currentCache.hasEntry(fromUri))) {
                    currentCache.setStatus(fromUri,
                            CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra(
                            "com.ixlevan.usaiowa.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // When the downloader gave a message, that message travels in the FILE
                        // extra. This differs from broadcastErrorMessage, which sends the key in
                        // FILE and the text in ERROR_MESSAGE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlevan.usaiowa.extra.FILE", error);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // The release steps are the same as in the CANCELLED branch: remove the key,
                    // drop an empty set to null, decrement and clamp the count, and on reaching
                    // zero save if changed and stop the foreground.
                    boolean wasPending = currentFile || isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives asynchronous updates from the AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the results of hand-offs to AudioCacheUpdater. Only keys still in the pending
         * set give up a foreground slot; other keys either get just a DOWNLOADED broadcast or are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED means the updater has recorded the downloaded file. Its autoplay extras are
            // honoured here in the same way as in FileDownloaderReceiver.
            if ("com.ixlevan.usaiowa.AudioCacheUpdater.broadcast.SAVED".equals(
                    action)) {
                String key = intent.getStringExtra("com.ixlevan.usaiowa.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlevan.usaiowa.extra.PATH");
                    if (intent.getBooleanExtra(
                            "com.ixlevan.usaiowa.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                (PendingIntent) intent.getParcelableExtra(
                                        "com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // A pending key is removed and releases its foreground slot after the
                    // DOWNLOADED broadcast. A key that is not pending gets only the broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // This path leaves foregroundCount unchanged, because a key that is not
                        // pending never took a slot through this receiver.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.ixlevan.usaiowa.AudioCacheUpdater.broadcast.CANCELLED".equals(
                    action)) {
                // Cancellation and error from the updater only undo the pending state of the key.
                // They send no broadcast and do not touch currentCache.
                String key = intent.getStringExtra("com.ixlevan.usaiowa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaiowa.AudioCacheUpdater.broadcast.ERROR".equals(
                    action)) {
                String key = intent.getStringExtra("com.ixlevan.usaiowa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives loading updates within the same process.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Reacts to AudioCacheLoader results in two modes: a merge load started by
         * loadIfNotNotFound, and a normal load of the current file started by loadCache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode. The map loaded for another file is fetched from the registry,
                    // takes over the service's listeners and absorbs the entries of the current
                    // map, then becomes currentCache. Afterwards its source file is deleted and
                    // recorded as not found, so that loadIfNotNotFound will skip it from then on.
                    if (intent.getBooleanExtra(
                            "com.ixlevan.usaiowa.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0 && !filename.equals(
                                currentFilename)) {
                            // If no map is registered under this filename, the whole merge is
                            // skipped and the file is left in place.
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.mapListener = mapListener;
                                    map.statusListener = cacheListener;
                                    // Entries from the current map are merged into the loaded one,
                                    // and never the other way round, so the loaded map is the
                                    // object that carries on.
                                    if (map != currentCache &&
                                            currentCache != null) {
                                        map.mergeFrom(currentCache);
                                    }
                                    currentCache = map;
                                    // The merged map is registered under the current filename, not
                                    // the loaded one, so that later saves of the current file
                                    // write out the merged contents.
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // no need for further action
                                        }
                                    }).execute(path);
                                }
                                // markNotFound is called even when the file did not exist, so the
                                // file is never offered for merging again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping a change time makes hasUnsavedChanges true, so the next
                                // saveIfChanged writes the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // loadingFilename is cleared only after this call. If no map is registered
                        // under the name, switchCurrentFile calls loadCache with the same name,
                        // and that call sees a matching loadingFilename and starts no second load.
                        switchCurrentFile(filename, true);
                        // A load that had been queued behind a save of this same file is now done,
                        // so the queue entry is dropped.
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixlevan.usaiowa.AudioCacheLoader.broadcast.CANCELLED".equals(
                    action)) {
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
                // Cancel and error reports count only for the file currently being loaded, and
                // stale reports for earlier loads are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ixlevan.usaiowa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
                    action)) {
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
                // A not-found result from a merge load only records the missing file. It does not
                // compare against loadingFilename, because merge loads never set it.
                if (intent.getBooleanExtra(
                        "com.ixlevan.usaiowa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.ixlevan.usaiowa.AudioCacheLoader.broadcast.ERROR".equals(
                    action)) {
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
                // Errors from merge loads are ignored, so the file is neither deleted nor marked
                // not found and can be tried again later.
                if (!intent.getBooleanExtra(
                        "com.ixlevan.usaiowa.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives saving updates within the same process.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Every saver outcome that matches the file being saved clears savingFilename and then
         * starts any load that was queued behind the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaiowa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward. After a cancelled or
                    // failed save, hasUnsavedChanges stays true, so the next saveIfChanged tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // loadCache is called after savingFilename has been cleared, so it no longer
                    // sees a save in progress for the queued file and actually starts the loader.
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ixlevan.usaiowa.AudioCacheSaver.broadcast.CANCELLED".equals(
                    action)) {
                // Sends a CANCELLED broadcast for the filename, then clears the save state and
                // starts any queued load, the same way as after a successful save.
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ixlevan.usaiowa.AudioCacheSaver.broadcast.ERROR".equals(
                    action)) {
                // Sends a generic error broadcast for the filename, then clears the save state and
                // starts any queued load, the same way as after a successful save.
                String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Default capacity used for new AudioCacheMap instances.
     */
    static int getDefaultCacheSize() {
        // Used for every new AudioCacheMap that this service creates, both in field initialisation
        // and in onCreate and switchCurrentFile.
        return 1024;
    }

    /**
     * Notified of cache status changes.
     */
    private AudioCacheBinder.StatusListener statusListener;

    /**
     * Tracks the file currently being saved.
     */
    private String savingFilename;

    /**
     * Receives broadcasts from AudioCacheSaver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Tracks the file currently being loaded.
     */
    private String loadingFilename;

    /**
     * Receives broadcasts from AudioCacheLoader.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives asynchronous updates from AudioCacheUpdater.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives broadcasts from the File Downloader.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The file currently being tracked. (Note that the currentCache may get
     * merged with another one if this is reloaded.)
     */
    private String currentFilename = "";

    /**
     * The file to load once the running save has finished.
     */
    private String queuedFilename = "";

    /**
     * Wall-clock millisecond stamps of the last status change or merge in the current map and of
     * the last successful save. Both start at 0.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Tracks whether the currently tracked file has any changes that need to be
     * saved.
     * @return true if currently tracked file needs saving, or false if not.
     */
    private boolean hasUnsavedChanges() {
        // For example, a change at 5000 after a save at 4000 gives true, and a save at 6000 then
        // gives false. With both stamps at 0 nothing is unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Add the given foreground notification. Updates the foreground count as
     * well.
     */
    private void showForegroundNotification(Notification notification) {
        // Every call raises the count by one and must be matched by exactly one decrement in a
        // receiver. Calling startForeground again with the same id just replaces the notification.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the builder for the standard notification to use while
     * downloading.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and then reused, and its channel id "audio_cache" matches
        // the channel that onCreate registers on Android O and later. Callers change its text and
        // progress before each build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Map of cache map instances (each one representing an audio cache
     * file.)
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers an audio cache instance, or removes the registration if the
     * given cache is null.
     * @param filename The filename passed to the AudioCacheService.
     * @param cache The map instance to register under that filename.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored, so nothing can be registered under "". The map is
        // created lazily and is static, so registrations outlive any single service instance.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Retrieves a previously registered audio cache instance.
     * @param filename The filename passed to the AudioCacheService.
     * @return The map instance previously registered under that filename.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before anything has been registered, or for a
        // name that has no entry.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Records in the preferences that the cache file with the given name
     * was not found.
     */
    private static void markNotFound(Context context, String filename) {
        // The flag lives in a private preferences file named after this class, under the key
        // "notfound_" followed by the filename. loadIfNotNotFound reads the same key.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = new StringBuilder()
                            .append("notfound_")
                            .append(filename)
                            .toString();
                    editor.putBoolean(key, true);
                    // apply writes asynchronously, so the call does not block the receiver thread.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Initiates a save of the current cache to a file. This is done in the
     * background by AudioCacheSaver.
     */
    private void saveCache(String filename) {
        // Always saves currentCache, whatever filename is passed; setCurrentFile calls it before
        // switching away from the old file.
        startSaver(filename, currentCache);
    }

    /**
     * Registers the map under the filename before starting the saver, so that the map can be found
     * through getCache by that name. A request for the file already being saved is dropped.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.ixlevan.usaiowa.extra.FILENAME", filename);
            // Only one saving name is kept. Starting a save of a second file replaces it, so only
            // that later save's result will match in AudioCacheSaverReceiver.
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Initiates a load of the current cache from a file. This is done in the
     * background by AudioCacheLoader.
     */
    final void loadCache(String filename) {
        // A load of a file that is still being saved would read stale data, so it is queued
        // instead. For example, loadCache("a") while "a" is saving sets queuedFilename to "a", and
        // the saver receiver starts that load later.
        if (filename != null && filename.length() > 0 &&
                filename.equals(savingFilename)) {
            queuedFilename = filename;
            return;
        }
        // A repeat request for the file that is already loading is dropped. The loader is started
        // with startService, not as a foreground service.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlevan.usaiowa.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Makes filename the current file. A map already in the registry is reused, with the current
     * entries merged in when mergeCurrent is true; otherwise a fresh empty map becomes current and
     * a load from the file is requested.
     */
    private void switchCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        // The fresh map is registered before loadCache, so the map being filled and the registry
        // entry for this name are the same object.
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(),
                    mapListener);
            currentCache.statusListener = cacheListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        }
        else {
            cache.mapListener = mapListener;
            cache.statusListener = cacheListener;
            // With mergeCurrent false, entries from the previous file's map are not carried over.
            // setCurrentFile saves that map first.
            if (mergeCurrent) {
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Saves changes to the cache if any have been made.
     */
    private void saveIfChanged() {
        // Saves only when there is a change newer than the last successful save, and always under
        // currentFilename.
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            saveCache(currentFilename);
        }
    }

    /**
     * Set of keys of pending downloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Add a key to the set of pending downloads.
     */
    private void markPending(String key) {
        // The ArraySet is created on first use because receivers set the field back to null
        // whenever it becomes empty.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Determines whether the specified key is pending.
     */
    final boolean isPending(String key) {
        // Returns false for a null key or when nothing is pending, without creating the set.
        boolean pending = false;
        if (pendingDownloads != null &&
                key != null) {
            pending = pendingDownloads.contains(key);
        }
        return pending;
    }

    /**
     * Reports the results of file deletions in the cache.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        // Turns the map's file-deletion results into either a DELETED broadcast or an ERROR
        // broadcast that carries the localised failure message and the path.
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Broadcasts changes to the current cache
     */
    private AudioCacheBinder.StatusListener cacheListener = new AudioCacheBinder.StatusListener() {
        @Override
        public void setCacheStatus(String key, CacheItem.CacheState state) {
            // Every status change stamps lastChangeTime, which is what makes hasUnsavedChanges and
            // saveIfChanged trigger later.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum constant name, so a receiver can rebuild it with
            // CacheState.valueOf.
            intent.putExtra("com.ixlevan.usaiowa.extra.STATUS", state.name());
            intent.putExtra("com.ixlevan.usaiowa.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // After the broadcast, the change is also passed on directly to the optional
            // statusListener, if one is set.
            if (statusListener != null) {
                statusListener.setCacheStatus(key, state);
            }
        }
    };

    /**
     * The cache associated with the currently tracked file.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
            AudioCacheService.getDefaultCacheSize(),
            mapListener);

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, each wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager must be set before any receiver is registered and before any cache
        // status change can broadcast, so it comes first.
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The channel is created on Android O and later, with low importance, no badge, lights or
        // vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel for Android O
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // currentCache is already built by its field initialiser, so it is replaced here only if
        // it is null or the shared EMPTY map. In either case the status listener is then attached.
        if (currentCache == null ||
                currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(),
                    mapListener);
        }
        currentCache.statusListener = cacheListener;
        // Each receiver is registered once, with CATEGORY_DEFAULT to match the broadcasts that
        // this class and its helpers send.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlevan.usaiowa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlevan.usaiowa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlevan.usaiowa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.usaiowa.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlevan.usaiowa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.usaiowa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename and loadingFilename start out as null and become "" only here.
                // Until then, equals comparisons against them are always false.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlevan.usaiowa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlevan.usaiowa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.usaiowa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaiowa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlevan.usaiowa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.usaiowa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no later broadcast can reach state that is cleared
        // below.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs while currentCache is still set, because saveCache reads it. After
        // this, listeners are detached so that the map no longer reports back to this instance.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.mapListener = null;
        }
        // With currentCache null, the binder methods after this point become no-ops that return
        // empty defaults.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START does nothing more, because creating the service through onCreate already registers
        // the receivers.
        if (action.equals("com.ixlevan.usaiowa.AudioCache.action.START")) {
            // Do nothing; instantiation is all we need.
        }
        else if (action.equals("com.ixlevan.usaiowa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
            // An empty or missing filename falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null ||
                    filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save happens unconditionally. With it, the save happens
            // only when hasUnsavedChanges is true.
            if (!intent.getBooleanExtra(
                    "com.ixlevan.usaiowa.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.ixlevan.usaiowa.AudioCache.action.LOAD_CACHE")) {
            // As with saving, an empty or missing filename falls back to the current file, and
            // loadCache ignores an empty name.
            String filename = intent.getStringExtra("com.ixlevan.usaiowa.extra.FILENAME");
            if ((filename == null ||
                    filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.ixlevan.usaiowa.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        else if (action.equals("com.ixlevan.usaiowa.AudioCache.action.DOWNLOAD")) {
            downloadFile(
                    intent.getStringExtra("com.ixlevan.usaiowa.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlevan.usaiowa.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlevan.usaiowa.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.ixlevan.usaiowa.AudioCache.action.DELETE")) {
            deleteCacheFile(
                    intent.getStringExtra("com.ixlevan.usaiowa.extra.FROM_URI"));
        }
        // The service is not restarted by the system after being killed, because the pending and
        // foreground state lives only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * The setters that follow forward to currentCache, which is null after onDestroy, and their
     * changes reach cacheListener through the map.
     */
    @Override
    public final void setCacheProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setCacheProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress, state);
        }
    }

    @Override
    public final void setCacheStatus(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(key, state);
        }
    }

    @Override
    public final void setCacheFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    /**
     * Returns "" when no map is current.
     */
    @Override
    public final String getCacheDirectory() {
        String directory = "";
        if (currentCache != null) {
            directory = currentCache.getDirectory();
        }
        return directory;
    }

    /**
     * Attempts to start a download.
     * @param fromUri The full URL of the item to download.
     * @param overwrite If true, the file is downloaded even if it's already
     *                  in the cache. If false and the file already exists in
     *                  the cache, it is marked ready and no download is
     *                  started.
     * @return true if the download was started, was already pending, or the
     * file is already in the cache; false otherwise.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite,
                                      boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeat request for a key that is already pending returns true
        // without a second notification slot or a second download.
        if (isPending(fromUri)) {
            // Already scheduled for download
            return true;
        }
        if (currentCache != null &&
                fromUri != null && fromUri.length() > 0) {
            // A saved entry whose file still exists is reported ready without downloading. If the
            // file has gone, the request falls through to a new download.
            if (!overwrite && currentCache.isSaved(fromUri)) {
                String path = currentCache.getPath(fromUri);
                if (new File(path).exists()) {
                    currentCache.setStatus(fromUri,
                            CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // When caching is disabled nothing changes and false is returned. That is also the
            // result for a null or empty URI, or when currentCache is null.
            if (CacheSettings.isCacheEnabled()) {
                // The foreground slot is taken before the downloader starts, and the receivers
                // release it on DOWNLOADED, CANCELLED or ERROR.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The QUEUED state lets cancelDownload send a cancel request even before the
                // downloader reports DOWNLOADING.
                currentCache.setStatus(fromUri,
                        CacheItem.CacheState.QUEUED);
                // The directory is created ahead of time. The result of mkdirs is not checked.
                String directory = currentCache.getDirectory();
                File dir = new File(directory);
                dir.mkdirs();
                // The download path is stored in the map before TO_PATH is read through getPath,
                // so TO_PATH reflects the stored path.
                String downloadPath = currentCache.getDownloadPath(fromUri);
                currentCache.setDownloadPath(fromUri, downloadPath);
                // The request carries the current cache filename so that the results can be
                // matched by FileDownloaderReceiver, or passed on to AudioCacheUpdater when the
                // current file has changed in the meantime.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.FROM_URI", fromUri);
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.AUTOPLAY", autoplay);
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(
                            "com.ixlevan.usaiowa.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes =
                        new ArrayList<String>();
                // HTML responses are listed as unacceptable, so a page returned in place of audio
                // is not treated as a completed download.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlevan.usaiowa.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                // The key is marked pending only after the service start has been requested.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Send a download request with the default flags (no overwrite, no
     * autoplay).
     * @param fromUri The full URL of the item to download.
     * @return the result of {@link #downloadFile}.
     */
    public final boolean downloadDefault(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Send a request to cancel a pending download.
     */
    public final void cancelDownload(String fromUri) {
        // A request is sent only for a non-empty URI in the QUEUED or DOWNLOADING state. Any
        // resulting CANCELLED broadcast is handled by FileDownloaderReceiver.
        if (currentCache != null &&
                fromUri != null &&
                fromUri.length() > 0) {
            CacheItem.CacheState status;
            status = currentCache.getStatus(fromUri);
            // QUEUED is included because downloadFile sets it before the downloader has reported
            // anything.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.ixlevan.usaiowa.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.FROM_URI", fromUri);
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(
                        "com.ixlevan.usaiowa.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Initiates an asynchronous deletion of the specified file from the
     * cache.
     */
    public final boolean deleteCacheFile(final String fromUri) {
        // Returns true once the entry qualifies for deletion, before the background deletion has
        // finished. The actual outcome arrives later as a DELETED or ERROR broadcast.
        boolean success = false;
        if (currentCache != null &&
                fromUri != null &&
                fromUri.length() > 0 &&
                CacheSettings.isCacheEnabled() &&
                currentCache.isSaved(fromUri)) {
            success = true;
            final String path = currentCache.getPath(fromUri);
            // With an empty path nothing happens, yet true is still returned.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // On success the saved flag is cleared and the item goes back to READY, which
                    // through cacheListener stamps a change for the next save.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                currentCache.setFlag(fromUri, false);
                                currentCache.setStatus(fromUri,
                                        CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // A file that is already gone only has the entry reset, and no DELETED
                    // broadcast is sent.
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri,
                            CacheItem.CacheState.READY);
                }
            }
        }
        return success;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(key);
        }
        else {
            // With no current map an empty item is returned, so callers never get null from this
            // method.
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final boolean hasCacheEntry(String key) {
        boolean has = false;
        if (currentCache != null) {
            has = currentCache.hasEntry(key);
        }
        return has;
    }

    @Override
    public final boolean isCacheSaved(String key) {
        boolean saved = false;
        if (currentCache != null) {
            saved = currentCache.isSaved(key);
        }
        return saved;
    }

    @Override
    public final String getCachedPath(String key) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(key);
        }
        return path;
    }

    @Override
    public final String getCacheFileName(String key) {
        String fileName = "";
        if (currentCache != null) {
            fileName = currentCache.getFileName(key);
        }
        return fileName;
    }

    /**
     * Sends a broadcast indicating that a file was loaded.
     */
    final void broadcastLoaded(String filename) {
        // The broadcast methods below all send local broadcasts with CATEGORY_DEFAULT, so any
        // filter on the same action and category receives them.
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating that a save was completed.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating that a download has started.
     */
    final void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.usaiowa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating that a download has completed.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.usaiowa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating that a cached file was deleted.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.usaiowa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating that loading or saving was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating that a download was already in the
     * cache.
     */
    final void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.usaiowa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

        /**
     * Sends a broadcast indicating that an operation did not complete.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string, so receivers reading it never get null.
        intent.putExtra("com.ixlevan.usaiowa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Sends a broadcast indicating that an operation did not complete.
     * @param file the file name
     * @param message the error message
     */
    final void broadcastErrorMessage(String file, String message) {
        // Here FILE carries the cache key and ERROR_MESSAGE carries the text. The downloader error
        // path above puts its message in FILE instead.
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaiowa.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlevan.usaiowa.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public final void setCurrentFile(String filename) {
        // Passing the same filename again does nothing.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // When no file was current yet, entries collected before any file was chosen are
                // merged into the map for the new file.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                // Otherwise the outgoing map is registered and saved under its own name before
                // switching away, and the new file starts without those entries.
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            // When currentCache is null, the switch happens without saving the old map first.
            switchCurrentFile(filename, false);
        }
    }
    @Override
    public final void loadIfNotNotFound(String filename) {
        // Skips files recorded as not found and the current file. Any other file is loaded in
        // merge mode, and AudioCacheLoaderReceiver then folds it into the current map and deletes
        // it.
        boolean notFound = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        AudioCacheService.class.getSimpleName(),
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = new StringBuilder()
                            .append("notfound_")
                            .append(filename)
                            .toString();
                    notFound = prefs.getBoolean(key, false);
                }
            }
            // For example, with current file "b", loadIfNotNotFound("a") starts a merge load of
            // "a" unless "notfound_a" is set, while loadIfNotNotFound("b") does nothing.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlevan.usaiowa.extra.FILENAME", filename);
                // Merge loads do not set loadingFilename, so they run alongside a normal load
                // without cancelling or blocking it.
                intent.putExtra("com.ixlevan.usaiowa.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
