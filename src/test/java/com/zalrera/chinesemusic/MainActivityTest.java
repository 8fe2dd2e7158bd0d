/*
 * Drives the activity under Robolectric: it opens a song from the list, then clicks, swipes, picks
 * dialog items and moves the main looper's fake clock forward. After each step it checks the shown
 * title, the background and icon drawables, and the shared player in PlayerHolder. Every test
 * opens a song before reading PlayerHolder.mediaPlayer. Timed behaviour is tested by advancing the
 * clock, never by real waiting.
 */
package com.zalrera.chinesemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrera.chinesemusic.player.PlayerHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Robolectric has no decoder: every sound is taken as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup() takes the activity through create, start and resume, so the list exists before
        // any row is clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Chooses the song at the index in the list and returns the detail screen's view. */
    private View openSong(int index) {
        ListView list = activity.findViewById(R.id.song_list);
        list.performItemClick(null, index, index);
        // The fragment commit is posted, so the looper must run its queued tasks before the
        // container holds the fragment; idle runs them without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Flings a finger across the view from fromX to toX. */
    private static void swipe(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // Sends a down, two moves and an up at a fixed y of 500 over 100 ms. A 300-pixel move in
        // that time gives a velocity far above 100 per second, which passes the swipe test.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    /** Taps the item at the position in the dialog shown last and runs what it posts. */
    private static void choose(int item) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // Runs whatever the item click posted, such as the timer or gong setup, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Advances the fake clock and runs every task that falls due within the span, so delayed
        // pauses fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertSong(View detail, int title, int background, int song) {
        assertEquals(detail.getContext().getString(title),
                ((TextView) detail.findViewById(R.id.music_name_id)).getText().toString());
        assertEquals(background, resourceOf(detail.findViewById(R.id.main_layout).getBackground()));
        // Compares the player's source with the android.resource URI of the raw ID, which tells
        // which sound was loaded.
        assertEquals(sourceOf(song), shadowOf(PlayerHolder.mediaPlayer).getDataSource());
        assertTrue(PlayerHolder.mediaPlayer.isPlaying());
    }

    private static DataSource sourceOf(int raw) {
        return DataSource.toDataSource("android.resource://com.zalrera.chinesemusic/" + raw);
    }

    private static int resourceOf(android.graphics.drawable.Drawable drawable) {
        // Drawables are identified by the resource they were created from, since separate
        // instances do not compare equal by content.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void listsTenSongsAndOpensTheChosenOnePlayingLooped() {
        ListView list = activity.findViewById(R.id.song_list);
        // Ten rows means indexes 0 to 9, so index 2 is the third song, title03.
        assertEquals(10, list.getAdapter().getCount());

        View detail = openSong(2);

        assertSong(detail, R.string.title03, R.drawable.bg03, R.raw.song03);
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
        View detail = openSong(0);
        SeekBar volume = detail.findViewById(R.id.volume_bar);
        ShadowMediaPlayer player = shadowOf(PlayerHolder.mediaPlayer);

        // Progress 0 must mute the player, and progress 90 must give 0.5 on both channels.
        volume.setProgress(0);
        assertEquals(0f, player.getLeftVolume(), 0.001f);

        volume.setProgress(90);
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
        assertEquals(0.5f, player.getRightVolume(), 0.001f);

        // A swipe moves to another song, and the volume set here must still apply to the player
        // that is then current.
        swipe(detail.findViewById(R.id.main_layout), 100, 400);
        assertEquals(0.5f, shadowOf(PlayerHolder.mediaPlayer).getLeftVolume(), 0.001f);
    }

    @Test
    public void backArrowReturnsToTheListAndStopsTheSong() {
        openSong(4).findViewById(R.id.back_arrow_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The back arrow pops the detail fragment, so the container is empty again.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertFalse(PlayerHolder.mediaPlayer.isPlaying());
    }

    @Test
    public void swipesChangeTheSongWithinTheList() {
        View detail = openSong(0);
        View main = detail.findViewById(R.id.main_layout);

        // A swipe from 100 to 400 goes to the next song and one from 400 to 100 to the previous
        // one. At index 0 a further backward swipe stays on the first song.
        swipe(main, 100, 400);
        assertSong(detail, R.string.title02, R.drawable.bg02, R.raw.song02);
        swipe(main, 400, 100);
        assertSong(detail, R.string.title01, R.drawable.bg01, R.raw.song01);
        swipe(main, 400, 100);
        assertSong(detail, R.string.title01, R.drawable.bg01, R.raw.song01);

        // popBackStack is posted, and the idle in openSong runs it before the new fragment's
        // commit.
        activity.getSupportFragmentManager().popBackStack();
        detail = openSong(2);
        swipe(detail.findViewById(R.id.main_layout), 400, 100);
        assertSong(detail, R.string.title02, R.drawable.bg02, R.raw.song02);

        activity.getSupportFragmentManager().popBackStack();
        // At the last index, 9, a forward swipe stays on title10.
        detail = openSong(9);
        swipe(detail.findViewById(R.id.main_layout), 100, 400);
        assertSong(detail, R.string.title10, R.drawable.bg10, R.raw.song10);
    }

    @Test
    public void timerPausesTheSongAtItsEnd() {
        View detail = openSong(0);
        ImageView timerButton = detail.findViewById(R.id.timer_id);
        TextView timerText = detail.findViewById(R.id.textView_timer);
        View gong = detail.findViewById(R.id.gong_id);

        timerButton.performClick();
        // Item 1 sets a one-minute timer, shown as minutes and seconds without padding, so it
        // reads "1:0".
        choose(1);
        assertEquals("1:0", timerText.getText().toString());
        assertEquals(View.VISIBLE, timerText.getVisibility());
        assertEquals(View.VISIBLE, gong.getVisibility());
        assertEquals(R.drawable.icon_timer_start, resourceOf(timerButton.getDrawable()));

        // At 59 s the song still plays; by 61 s the 60-second timer has paused it and reset the
        // icons.
        idleFor(59000);
        assertTrue(PlayerHolder.mediaPlayer.isPlaying());
        idleFor(2000);
        assertFalse(PlayerHolder.mediaPlayer.isPlaying());
        assertEquals(View.INVISIBLE, timerText.getVisibility());
        assertEquals(View.INVISIBLE, gong.getVisibility());
        assertEquals(R.drawable.icon_timer_none, resourceOf(timerButton.getDrawable()));
        assertEquals(R.drawable.icon_play, resourceOf(((ImageView) detail.findViewById(R.id.play_id)).getDrawable()));

        // A timer set before leaving through the back arrow must not pause the song opened
        // afterwards, even after 61 s.
        timerButton.performClick();
        choose(1);
        detail.findViewById(R.id.back_arrow_id).performClick();
        openSong(1);
        idleFor(61000);
        assertTrue(PlayerHolder.mediaPlayer.isPlaying());
    }

    @Test
    public void noTimerCancelsAndEachItemRunsTheLengthItNames() {
        View detail = openSong(0);
        View timerButton = detail.findViewById(R.id.timer_id);
        TextView timerText = detail.findViewById(R.id.textView_timer);

        timerButton.performClick();
        choose(1);
        timerButton.performClick();
        // Item 0 means no timer: it hides the countdown and gong and cancels the pending pause.
        choose(0);
        assertEquals(View.INVISIBLE, timerText.getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.gong_id).getVisibility());
        idleFor(61000);
        assertTrue(PlayerHolder.mediaPlayer.isPlaying());

        timerButton.performClick();
        // Item 10 sets 240 minutes.
        choose(10);
        assertEquals("240:0", timerText.getText().toString());
    }

    @Test
    public void gongRingsBesideTheSongBeforeTheTimerEnds() {
        long[] bellStart = {0};
        // Records the clock when the bell's source is looked up, which marks when the gong
        // started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (source.equals(sourceOf(R.raw.snd_bell_gong))) {
                bellStart[0] = SystemClock.uptimeMillis();
            }
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        View detail = openSong(0);
        detail.findViewById(R.id.timer_id).performClick();
        choose(1);
        // The timer's end is taken right after choosing it, since choose idles without moving the
        // clock.
        long end = SystemClock.uptimeMillis() + 60000;
        detail.findViewById(R.id.gong_id).performClick();
        choose(1);

        idleFor(61000);

        // The bell must start about 5 s before the 60-second end, give or take 1 s.
        assertEquals(5000, end - bellStart[0], 1000);
        // PlayerHolder's player still holds song01, so the bell never replaced the song's source,
        // and the song is paused at the end.
        assertEquals(sourceOf(R.raw.song01), shadowOf(PlayerHolder.mediaPlayer).getDataSource());
        assertFalse(PlayerHolder.mediaPlayer.isPlaying());
    }
}
