/*
 * Shows the titles from the station_titles array as a one-line list and, on a tap, starts the
 * activity whose class name sits at the same index in the station_classes array, so the two arrays
 * must stay in step, entry for entry.
 */
package com.ixlevan.usaiowa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the stations by their titles and opens the one chosen.
 */
public class StationListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView stations = (ListView) findViewById(R.id.stations);
        // Each row is plain text from station_titles, and a row's position is the index that
        // onItemClick later uses in station_classes.
        stations.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.station_titles)));
        stations.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Position 0 opens the first class named in station_classes; a position past that
            // array's end throws ArrayIndexOutOfBoundsException.
            String className = getResources().getStringArray(R.array.station_classes)[position];
            startActivity(new Intent(this, Class.forName(className)));
        } catch (ClassNotFoundException e) {
            // A name that does not resolve to a class crashes the tap with an unchecked exception
            // instead of being ignored.
            throw new IllegalStateException(e);
        }
    }
}
