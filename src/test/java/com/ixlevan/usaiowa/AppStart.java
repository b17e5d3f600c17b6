/*
 * Runs the app from its launcher through one station under Robolectric and draws each screen into
 * a PNG. The order matters. StandInServer is started and the ShadowMediaPlayer media info is
 * registered before any player sees those URLs. AudioService is bound through AppHost before the
 * station binds it. Between user actions, AppHost.settle runs the services the app started and
 * idles the main looper, so posted work lands before each screenshot. The fixed qualifiers give
 * every drawn view the same 360x640 dp size.
 */
package com.ixlevan.usaiowa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host (README: mvn -B test -Dtest=AppStart): launches the launcher, opens
 * the station, plays it against the stand-in server, pauses it, opens a track's info, and saves each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    /**
     * A relative path, so the screens land under the directory the test runs from.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        StandInServer.start();
        for (String stream : new String[] {"station-a", "station-b", "station-d"}) {
            // 600000 ms is a ten-minute duration for each stream; the 10 is the player's
            // preparation delay in milliseconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandInServer.BASE + "stream/" + stream),
                    new ShadowMediaPlayer.MediaInfo(600000, 10));
        }
        AppHost host = new AppHost();
        // Bound before the station exists, so the station's bindService finds this service
        // instance.
        host.bind(AudioService.class);
        screens.mkdirs();

        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        save(launcher.getWindow().getDecorView(), "1-launcher");
        shadowOf((ListView) launcher.findViewById(R.id.stations)).performItemClick(0);
        // The launcher's startActivity is only recorded, so the test takes the intent and builds
        // the station from it below.
        Intent open = shadowOf(launcher).getNextStartedActivity();

        Activity station = Robolectric.buildActivity(Radio100535.class, open).setup().get();
        host.settle();
        // Five seconds of looper time lets delayed posts run, such as the player's preparation.
        // The second settle then runs the services those posts started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
        save(station.getWindow().getDecorView(), "2-station-playing");
        station.findViewById(R.id.pause).performClick();
        host.settle();
        save(station.getWindow().getDecorView(), "3-station-paused");
        station.findViewById(R.id.play).performClick();
        host.settle();

        View row = ((android.support.v7.widget.RecyclerView) station.findViewById(R.id.recycler)).getChildAt(0);
        station.onContextItemSelected(AppHost.contextItem(station, row, R.string.audio_context_menu_track_info));
        // The info is filled in by work on another thread. Sleeping gives that work real time to
        // finish, and idling delivers its result. The wait gives up after 100 x 50 ms = 5 s.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        save(info.getWindow().getDecorView(), "4-track-info");
        System.out.println("Screens saved in " + screens.getAbsolutePath());
    }

    private void save(View view, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap takes the view's laid-out size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
