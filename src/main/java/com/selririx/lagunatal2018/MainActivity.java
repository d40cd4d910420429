/*
 * Builds a ListView in code, with no layout file, from two parallel arrays: screen classes and
 * their title string ids. A tapped row's position picks the class to start.
 */
package com.selririx.lagunatal2018;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The start: lists the audio screens by their titles and opens the one tapped. Every screen
// navigates up to it (R.array.activity_000_classes).
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Row i opens SCREENS[i], so this array and SCREEN_TITLES must keep the same length and order;
     * an extra title would make its row throw ArrayIndexOutOfBoundsException when tapped.
     */
    static final Class<?>[] SCREENS = {
            Audio447742.class,
            Audio447745.class,
            Audio447748.class,
            Audio447749.class,
            Audio447750.class,
            Audio447751.class,
    };
    static final int[] SCREEN_TITLES = {
            R.string.Audio447742_activity_title,
            R.string.Audio447745_activity_title,
            R.string.Audio447748_activity_title,
            R.string.Audio447749_activity_title,
            R.string.Audio447750_activity_title,
            R.string.Audio447751_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once here, so the rows keep their text until the activity is
        // recreated.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = new ListView(this);
        // Rows appear in array order, so a row's position equals its index in titles.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position from the adapter indexes SCREENS directly.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
