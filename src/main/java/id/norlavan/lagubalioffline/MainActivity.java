package id.norlavan.lagubalioffline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Start screen: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private static final Class<?>[] SCREENS = {Audio437708.class, Audio437830.class};
    private static final int[] SCREEN_TITLES = {
            R.string.Audio437708_activity_title, R.string.Audio437830_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_layout);
    }
}
