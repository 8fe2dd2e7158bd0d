package com.zalrera.chinesemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrera.chinesemusic.player.PlayerHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Robolectric has no decoder: every sound is taken as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Chooses the song at the index in the list and returns the detail screen's view. */
    private View openSong(int index) {
        ListView list = activity.findViewById(R.id.song_list);
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static int resourceOf(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void listsTenSongsAndOpensTheChosenOnePlayingLooped() {
        ListView list = activity.findViewById(R.id.song_list);
        assertEquals(10, list.getAdapter().getCount());

        View detail = openSong(2);

        assertEquals(activity.getString(R.string.title03),
                ((TextView) detail.findViewById(R.id.music_name_id)).getText().toString());
        assertEquals(R.drawable.bg03, resourceOf(detail.findViewById(R.id.main_layout).getBackground()));
        ShadowMediaPlayer player = shadowOf(PlayerHolder.mediaPlayer);
        assertEquals(DataSource.toDataSource("android.resource://com.zalrera.chinesemusic/" + R.raw.song03),
                player.getDataSource());
        assertTrue(PlayerHolder.mediaPlayer.isPlaying());
        assertTrue(PlayerHolder.mediaPlayer.isLooping());
        assertEquals(R.drawable.icon_pause, resourceOf(((ImageView) detail.findViewById(R.id.play_id)).getDrawable()));
    }

    @Test
    public void playButtonPausesAndResumes() {
        ImageView play = openSong(0).findViewById(R.id.play_id);

        play.performClick();
        assertFalse(PlayerHolder.mediaPlayer.isPlaying());
        assertEquals(R.drawable.icon_play, resourceOf(play.getDrawable()));

        play.performClick();
        assertTrue(PlayerHolder.mediaPlayer.isPlaying());
        assertEquals(R.drawable.icon_pause, resourceOf(play.getDrawable()));
    }

    @Test
    public void volumeBarSetsTheLogarithmicVolume() {
        SeekBar volume = openSong(0).findViewById(R.id.volume_bar);
        ShadowMediaPlayer player = shadowOf(PlayerHolder.mediaPlayer);

        volume.setProgress(90);
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
        assertEquals(0.5f, player.getRightVolume(), 0.001f);

        volume.setProgress(0);
        assertEquals(0f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void backArrowReturnsToTheListAndStopsTheSong() {
        openSong(4).findViewById(R.id.back_arrow_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertFalse(PlayerHolder.mediaPlayer.isPlaying());
    }
}
