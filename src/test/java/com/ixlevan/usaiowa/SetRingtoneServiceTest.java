/*
 * Checks that the ringtone service copies a remote audio file into MediaStore, makes it the
 * default for the requested ringtone type and reports the outcome by local broadcast. setAs builds
 * the intent from an AudioItem, a folder and the type, calls onHandleIntent directly so the work
 * runs on the test thread, then idles the main looper so queued broadcasts reach the receiver. The
 * test registers an output stream for the URI the shadow resolver gives its first insert, which
 * captures the bytes the service writes. A success followed by a failure must leave exactly one
 * RINGTONE_SET and then one ERROR in the list.
 */
package com.ixlevan.usaiowa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    private void setAs(String uri, int type) {
        AudioItem item = new AudioItem("Tone A", "", uri, AudioItem.TrackType.FILE);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "radio_playlist_0")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Calling onHandleIntent directly runs the copy synchronously instead of on the
        // IntentService worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void copiesARemoteFileIntoTheMediaStoreAndSetsIt() throws Exception {
        File tone = new File(StandInServer.start(), "tone-a.mp3");
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Uri saved = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"); // the shadow's first id
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(saved, copy);

        // Byte count and default-ringtone URI together show that the whole file was written to the
        // inserted row and that the row became the ringtone.
        setAs(StandInServer.BASE + "tone-a.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals(tone.length(), copy.size());
        assertEquals(saved, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Joining five insert columns into one string checks them at once: relative path
        // Ringtones, display name from the URL's last segment, title from the item, is_ringtone
        // true and is_alarm false.
        assertEquals("Ringtones tone-a.mp3 Tone A true false", values.get(MediaStore.MediaColumns.RELATIVE_PATH)
                + " " + values.get(MediaStore.MediaColumns.DISPLAY_NAME) + " " + values.get(MediaStore.MediaColumns.TITLE)
                + " " + values.get(MediaStore.Audio.AudioColumns.IS_RINGTONE)
                + " " + values.get(MediaStore.Audio.AudioColumns.IS_ALARM));

        // The missing file must leave no default alarm set and produce a single ERROR broadcast
        // after the earlier success.
        setAs(StandInServer.BASE + "missing.mp3", RingtoneManager.TYPE_ALARM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals("[" + SetRingtoneService.RINGTONE_SET + ", " + SetRingtoneService.ERROR + "]", broadcasts.toString());
    }
}
