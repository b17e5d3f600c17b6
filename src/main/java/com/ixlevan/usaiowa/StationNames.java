package com.ixlevan.usaiowa;

import android.content.Context;

import java.util.Arrays;

/**
 * The stations' names, as the launcher lists them.
 */
public final class StationNames {
    private StationNames() {
    }

    /** The index of the given station screen among the stations, or -1 when it isn't one. */
    public static int getDefaultStationId(Context station) {
        String[] classes = station.getResources().getStringArray(R.array.station_classes);
        return Arrays.asList(classes).indexOf(station.getClass().getName());
    }

    /** The name of the station at the index, or the app's name for an unknown index. */
    public static String getName(Context context, int stationId) {
        String[] titles = context.getResources().getStringArray(R.array.station_titles);
        return stationId >= 0 && stationId < titles.length ? titles[stationId] : context.getString(R.string.app_name);
    }
}
