/*
 * onHandleIntent reads the extras and passes them to copyToMediaStore, which gets the source
 * stream from open and writes it out with copy. The MediaStore uri it returns goes to
 * RingtoneManager. Any IOException or RuntimeException on that path ends in an ERROR broadcast.
 * Storage takes one of two routes depending on the API level.
 */
package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes a track (an asset or a remote file) the phone's ringtone, notification or alarm sound: it copies the file into
 * the public Ringtones, Notifications or Alarms folder, adds it to the MediaStore and sets it with RingtoneManager.
 * Broadcasts RINGTONE_SET or ERROR through the LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys: a parcelable AudioItem, the asset folder prefix, and a RingtoneManager type.
     */
    public static final String AUDIO_ITEM = "com.ixlevan.usaiowa.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.ixlevan.usaiowa.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the local broadcast sent once onHandleIntent has finished.
     */
    public static final String RINGTONE_SET = "com.ixlevan.usaiowa.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ixlevan.usaiowa.SetRingtoneService.ERROR";

    /**
     * Passed to HttpTransfer.openConnection as both of its last two arguments when a remote track
     * is fetched.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after the default uri was set, so a
        // rejected item or any caught exception reports ERROR.
        String action = ERROR;
        try {
            // A null item, a null uri or a live stream is rejected here.
            if (item != null && item.uri != null && !item.type.isLiveStream()) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
                action = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Copies the track into the sounds folder of the type and returns its MediaStore uri. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // An asset uri tones/bell.ogg gives bell.ogg. A remote uri gives its last path segment,
        // which leaves out any query.
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        // A null or empty name falls back to ringtone.mp3.
        if (name == null || name.length() == 0) {
            name = "ringtone.mp3";
        }
        // The MIME type comes from the name's extension. A null lookup is replaced by audio/mpeg
        // further down.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // TYPE_ALARM maps to the Alarms folder and TYPE_NOTIFICATION to Notifications. Any other
        // value, including an unknown int, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        // An empty or null title is replaced by the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // At most one of these three flags is true; for a type outside the three, all are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        InputStream in = open(item, folder);
        try {
            // Scoped storage: the insert itself creates the MediaStore row and file, under the
            // relative folder path.
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the MediaStore makes the file and hands out a stream to fill.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("the MediaStore refused " + name);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // The row just inserted is deleted on a write failure, so the MediaStore keeps
                    // no entry for a partial file.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            // Older versions write straight into the public folder, creating it when it is
            // missing.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            // FileOutputStream replaces any file of the same name already in that folder.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy set before is replaced, not listed twice.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("the MediaStore refused " + file);
            }
            return uri;
        } finally {
            // The source stream is closed on every path; copy closes the output side itself.
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder tones and uri bell.mp3 the asset read is tones/bell.mp3. A null or empty
            // folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = HttpTransfer.openConnection(item.uri, null, null, TIMEOUT_MS, TIMEOUT_MS);
        int code = connection.getResponseCode();
        // Any code other than 200 disconnects and throws, which onHandleIntent turns into an ERROR
        // broadcast.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Reads up to 8192 bytes at a time until read returns -1.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only the output stream is closed here; the caller owns the input.
            out.close();
        }
    }
}
