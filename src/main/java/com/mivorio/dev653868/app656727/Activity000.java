/*
 * Shows a list of seven titles and routes each tap by row position. The first four rows start the
 * screens in SCREENS, and the last three run an e-mail action or one of two store actions.
 * onCreate resolves the TITLES resource ids into plain strings for the adapter, so the order of
 * TITLES must match SCREENS and the case numbers in onItemClick.
 */
package com.mivorio.dev653868.app656727;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the four audio screens, the e-mail action and the two store links by title.
 */
public class Activity000 extends ActionBarListDashboardActivity {
    /**
     * Indexed directly by row position 0 to 3, so it must keep the same order as the first four
     * TITLES entries.
     */
    private static final Class<?>[] SCREENS = {
            Audio182504.class, Audio182505.class, Audio182506.class, Audio182507.class};
    /**
     * Holds seven string ids in row order. The three after the screen titles sit at rows 4, 5 and
     * 6, which are the positions onItemClick matches for the e-mail and store actions.
     */
    private static final int[] TITLES = {
            R.string.Audio182504_activity_title, R.string.Audio182505_activity_title,
            R.string.Audio182506_activity_title, R.string.Audio182507_activity_title,
            R.string.Email23933_title, R.string.Market128545_title, R.string.Market128546_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The strings are resolved once here, because the adapter shows plain text rather than
        // resource ids.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    /**
     * Rows 0-3 start the audio screens; the last three run the e-mail and store actions.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 4:
                new Email23933().runIntent(this);
                break;
            case 5:
                new Market128545().runIntent(this);
                break;
            case 6:
                new Market128546().runIntent(this);
                break;
            default:
                // Only positions 0 to 3 reach this branch. Example: tapping row 2 starts
                // Audio182506, the third SCREENS entry.
                startActivity(new Intent(this, SCREENS[position]));
                break;
        }
    }
}
