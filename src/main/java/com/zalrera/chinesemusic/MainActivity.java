/*
 * Shows the song titles from a string array resource as a plain list. A tap adds a detail fragment
 * to the container, with the tapped index and a type tag in its arguments, and puts that
 * transaction on the back stack.
 */
package com.zalrera.chinesemusic;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrera.chinesemusic.detail.MusicDetailFragment;

public class MainActivity extends AppCompatActivity {

    /** Counts song starts for the detail screen, which keeps it cycling 0, 1, 2. */
    public static int playCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView songList = findViewById(R.id.song_list);
        songList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.song_titles)));
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putString("type", "fragment01");

                MusicDetailFragment fragment = new MusicDetailFragment();
                fragment.setArguments(bundle);
                // Using add rather than replace leaves the list in place underneath. Because the
                // transaction is on the back stack, Back or popBackStack removes only the detail
                // fragment.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }
}
