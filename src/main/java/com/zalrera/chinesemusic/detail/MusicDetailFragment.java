/*
 * Plays a looping track from a fixed list of ten songs, and swipes move to the next or previous
 * one. onViewCreated builds the song list, binds the views, starts playback through the shared
 * static PlayerHolder.mediaPlayer, and wires the play, timer, back and volume controls. A timer
 * picked from a dialog counts down and pauses playback when it ends. It can also sound a gong a
 * chosen time before the end. Lifecycle callbacks pause the player, post or cancel a notification,
 * and release the player on destroy. The gong dialog, the timer dialog and the countdown share the
 * dialog field and the timer state fields.
 */
package com.zalrera.chinesemusic.detail;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.zalrera.chinesemusic.MainActivity;
import com.zalrera.chinesemusic.R;
import com.zalrera.chinesemusic.listener.SwipeTouchListener;
import com.zalrera.chinesemusic.player.PlayerHolder;
import com.zalrera.chinesemusic.model.SongInfo;

import java.util.ArrayList;

public class MusicDetailFragment extends Fragment{

    /**
     * Reused for every gong dialog, so each new dialog is built on the same builder with its title
     * and items set again.
     */
    AlertDialog.Builder dialogBuilder;
    /**
     * Holds whichever choice dialog was created last, gong or timer; item handlers dismiss through
     * this field, so it must be assigned before the user can pick.
     */
    AlertDialog dialog = null;

    RelativeLayout layoutFirst;
    RelativeLayout layoutSecond;
    RelativeLayout layoutThird;
    RelativeLayout mainLayout;

    ImageView playButton;
    ImageView timerButton;
    ImageView gongButton;

    ImageView image1;
    ImageView image2;
    ImageView image3;

    ImageView backArrow;
    CountDownTimer timer;

    SeekBar volumeBar;

    TextView timerText;
    TextView musicName;

    /**
     * Milliseconds before the end of the countdown at which the gong sounds; 0 means no gong.
     */
    long gongTime = 0;
    /**
     * Checked item passed to the single-choice dialogs; -1 shows no item checked.
     */
    Integer timerIndex = -1;
    Integer gongIndex = -1;

    /**
     * Indexed by position; filled once in onViewCreated.
     */
    ArrayList<SongInfo> songs = new ArrayList<>();
    /**
     * Guards timer.cancel(), since timer stays null until the first countdown starts.
     */
    boolean timerRunning = false;

    /**
     * Read from the fragment arguments; only the value fragment01 fills the song list.
     */
    private String type = "fragment01";
    /**
     * Index of the song on screen, 0 when no arguments are given; swipes keep it within
     * 0..songs.size()-1.
     */
    private int position;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_detail, container, false);
    }

    /**
     * If music is still playing when the fragment becomes visible again, the notification posted
     * in onStop is removed.
     */
    @Override
    public void onStart(){
        if(PlayerHolder.mediaPlayer.isPlaying()){
            cancelNotification();
        }
        super.onStart();
    }

    @Override
    public void onPause() {
        if(PlayerHolder.mediaPlayer.isPlaying()){
            PlayerHolder.mediaPlayer.pause();
        }
        super.onPause();
    }

    /**
     * Posts the ongoing notification only if the player is still playing at this point.
     */
    @Override
    public void onStop() {

        if(PlayerHolder.mediaPlayer.isPlaying()){
            showNotification();
        }
        super.onStop();
    }

    /**
     * The countdown is cancelled first so onTick and onFinish stop touching views and the player,
     * then the notification is removed and the shared player released; a released player cannot be
     * reused, so playback needs a new one as playSong creates.
     */
    @Override
    public void onDestroy() {
        if(timerRunning) {
            timer.cancel();
        }
        if(PlayerHolder.mediaPlayer.isPlaying()){
            cancelNotification();
        }
        PlayerHolder.mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing arguments keep the defaults, position 0 and type fragment01.
        Bundle bundle = getArguments();
        if(bundle!=null) {
            position = bundle.getInt("position");
        }

        if(bundle!=null) {
            type = bundle.getString("type");
        }

        dialogBuilder = new AlertDialog.Builder(getActivity());

        // Each SongInfo gets a title, a background drawable, a raw audio resource and empty
        // arrays; the order of the adds fixes the index each swipe uses.
        if ("fragment01".equals(type)) {

            SongInfo songInfo1 = new SongInfo(getResources().getString(R.string.title01),R.drawable.bg01,R.raw.song01,new int[0],new int[0],new String[0]);
            SongInfo songInfo2 = new SongInfo(getResources().getString(R.string.title02),R.drawable.bg02, R.raw.song02, new int[0], new int[0], new String[0]);
            SongInfo songInfo3 = new SongInfo(getResources().getString(R.string.title03),R.drawable.bg03,R.raw.song03,new int[0],new int[0],new String[0]);
            SongInfo songInfo4 = new SongInfo(getResources().getString(R.string.title04),R.drawable.bg04, R.raw.song04, new int[0], new int[0], new String[0]);
            SongInfo songInfo5 = new SongInfo(getResources().getString(R.string.title05),R.drawable.bg05, R.raw.song05, new int[0],new int[0],new String[0]);
            SongInfo songInfo6 = new SongInfo(getResources().getString(R.string.title06),R.drawable.bg06, R.raw.song06, new int[0], new int[0], new String[0]);
            SongInfo songInfo7 = new SongInfo(getResources().getString(R.string.title07),R.drawable.bg07, R.raw.song07, new int[0],new int[0],new String[0]);
            SongInfo songInfo8 = new SongInfo(getResources().getString(R.string.title08),R.drawable.bg08, R.raw.song08, new int[0], new int[0], new String[0]);
            SongInfo songInfo9 = new SongInfo(getResources().getString(R.string.title09),R.drawable.bg09, R.raw.song09, new int[0], new int[0], new String[0]);
            SongInfo songInfo10 = new SongInfo(getResources().getString(R.string.title10),R.drawable.bg10, R.raw.song10, new int[0], new int[0], new String[0]);

            songs = new ArrayList<>();
            songs.add(songInfo1);
            songs.add(songInfo2);
            songs.add(songInfo3);
            songs.add(songInfo4);
            songs.add(songInfo5);
            songs.add(songInfo6);
            songs.add(songInfo7);
            songs.add(songInfo8);
            songs.add(songInfo9);
            songs.add(songInfo10);

        }

        backArrow = view.findViewById(R.id.back_arrow_id);
        mainLayout = view.findViewById(R.id.main_layout);
        playButton = view.findViewById(R.id.play_id);
        timerButton = view.findViewById(R.id.timer_id);
        gongButton = view.findViewById(R.id.gong_id);
        timerText = view.findViewById(R.id.textView_timer);
        volumeBar = view.findViewById(R.id.volume_bar);
        musicName = view.findViewById(R.id.music_name_id);
        layoutFirst = view.findViewById(R.id.layout_first);
        layoutSecond = view.findViewById(R.id.layout_second);
        layoutThird = view.findViewById(R.id.layout_third);

        musicName.setTextColor(getResources().getColor(R.color.white));
        Typeface typeface = Typeface.createFromAsset(musicName.getContext().getAssets(), "fonts/Pacifico.ttf");
        musicName.setTypeface(typeface);

        // songs.get throws IndexOutOfBoundsException when position lies outside the list, for
        // example when type was not fragment01 and the list stayed empty.
        mainLayout.setBackgroundResource(songs.get(position).getBackgroundRes());
        musicName.setText(songs.get(position).getTitle());

        // playSong reads volumeBar and sets playButton, so it must run after the findViewById
        // calls above.
        playSong(position);
        setUpVolumeBar();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAndPauseSong();
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimerDialog timerDialog = new TimerDialog();
                timerDialog.showTimerDialog(getActivity());
            }
        });

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        mainLayout.setOnTouchListener(new SwipeTouchListener(getActivity()) {

            // Counted once when the listener is created, after songs is filled.
            int count = songs.size();

            // A right swipe moves to the next song; on the last song it only reapplies the same
            // background and playback goes on.
            @Override
            public void onSwipeRight() {

                if(position==(count-1)) {
                    mainLayout.setBackgroundResource(songs.get(position).getBackgroundRes());
                } else if (position < (count-1)) {
                    mainLayout.setBackgroundResource(songs.get(position + 1).getBackgroundRes());
                    position = position+1;

                    restartPlayback();
                }
            }

            // A left swipe moves to the previous song and does nothing on the first.
            @Override
            public void onSwipeLeft() {

                if (position > 0) {
                    mainLayout.setBackgroundResource(songs.get(position - 1).getBackgroundRes());
                    position = position-1;

                    restartPlayback();
                }
            }

        });
    }

    /**
     * Maps progress p to volume as 1 - log(100 - p)/log(100): p=0 gives 0, p=50 about 0.15, p=90
     * gives 0.5, p=99 gives 1, so most of the loudness change sits near the top of the bar.
     */
    private void setUpVolumeBar(){

        try {
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // logarithmic volume curve
                    float volume = (float) (1 - Math.log(100 - progress) / Math.log(100));
                    // Applies to whichever player PlayerHolder holds now; the first volume of a
                    // new player comes from playSong instead.
                    PlayerHolder.mediaPlayer.setVolume(volume, volume);

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Toggles play and pause and swaps the button icon to match; each resume counts in
     * MainActivity.playCount, which is reset on reaching 3 so it cycles 0, 1, 2.
     */
    private void playAndPauseSong(){

        if (PlayerHolder.mediaPlayer.isPlaying()) {
            playButton.setImageResource(R.drawable.icon_play);
            PlayerHolder.mediaPlayer.pause();
        } else {
            playButton.setImageResource(R.drawable.icon_pause);
            PlayerHolder.mediaPlayer.start();
            MainActivity.playCount++;
            if(MainActivity.playCount==3){
                MainActivity.playCount=0;
            }
        }
    }

    /**
     * Replaces PlayerHolder.mediaPlayer with a new player for songs[index]; callers release the
     * previous player first, as restartPlayback does.
     */
    private void playSong(int index) {

        PlayerHolder.mediaPlayer = MediaPlayer.create(getActivity(), songs.get(index).getSongRes());
        // A new song takes the volume that the bar shows.
        float volume = (float) (1 - Math.log(100 - volumeBar.getProgress()) / Math.log(100));
        PlayerHolder.mediaPlayer.setVolume(volume, volume);
        // A player returned by MediaPlayer.create has not been started, so the lower path normally
        // runs: it counts the play, starts looping playback and shows the pause icon.
        if (PlayerHolder.mediaPlayer.isPlaying()) {
            PlayerHolder.mediaPlayer.reset();
            PlayerHolder.mediaPlayer.start();
            PlayerHolder.mediaPlayer.setLooping(true);
            return;
        }
        MainActivity.playCount++;
        PlayerHolder.mediaPlayer.start();
        playButton.setImageResource(R.drawable.icon_pause);
        PlayerHolder.mediaPlayer.setLooping(true);
        if (MainActivity.playCount == 3) {
            MainActivity.playCount = 0;
        }
    }

    /**
     * Sets the title in the accent color and fills up to three images by array length. Every array
     * in the list built above is empty, so index 0 or 1 hides the three image layouts. Any other
     * index changes only the title.
     */
    private void updateSongViews(int index) {

        String[] names = songs.get(index).getNames();
        int[] images = songs.get(index).getImages();
        musicName.setText(songs.get(index).getTitle());
        musicName.setTextColor(getResources().getColor(R.color.colorAccent));

        if (names.length == 1) {
            image1.setImageResource(images[0]);
        } else if (images.length == 2) {
            image1.setImageResource(images[0]);
            image2.setImageResource(images[1]);
        } else if (images.length == 3) {
            image1.setImageResource(images[0]);
            image2.setImageResource(images[1]);
            image3.setImageResource(images[2]);
        } else if (index == 0 || index == 1) {
            layoutFirst.setVisibility(View.INVISIBLE);
            layoutSecond.setVisibility(View.INVISIBLE);
            layoutThird.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs after a swipe has changed position. It resets timerIndex so the next timer dialog
     * preselects No timer, and cancels any countdown and hides its controls. It then stops and
     * releases the old player before playSong creates one for the new position.
     */
    private void restartPlayback(){

        timerIndex=0;

        if(timerRunning) {
            timer.cancel();

            timerText.setVisibility(View.INVISIBLE);
            gongButton.setVisibility(View.INVISIBLE);
            timerButton.setImageResource(R.drawable.icon_timer_none);
       }
        if(PlayerHolder.mediaPlayer.isPlaying()) {
            PlayerHolder.mediaPlayer.reset();
        }
        PlayerHolder.mediaPlayer.release();

            playSong(position);
            updateSongViews(position);
    }

    /**
     * Builds an ongoing notification whose tap opens MainActivity, under id 1 (the literal 001),
     * the same id cancelNotification removes.
     */
    private void showNotification() {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
        mBuilder.setSmallIcon(R.drawable.icon_notify);
        mBuilder.setContentTitle("Meditation Music");
        mBuilder.setContentText("Playing Meditation Music");
        mBuilder.setOngoing(true);
        Intent resultIntent = new Intent(getActivity(), MainActivity.class);
        int mNotificationId = 001;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getActivity(), 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setAutoCancel(true);
        // When the manager is null nothing is posted.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }

    }

    /**
     * Removes the notification with id 1; getActivity() is dereferenced, so the fragment must be
     * attached.
     */
    private void cancelNotification() {

        NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        int mNotificationId = 001;
        mNotifyMgr.cancel(mNotificationId);

    }

    /**
     * timeIndex is the chosen dialog item and indexes this list of millisecond durations, matched
     * one to one with the twelve timer labels: index 3 gives 300000 ms, five minutes.
     */
    private void startTimer(int timeIndex) {

        ArrayList timerDuration = new ArrayList();

        timerDuration.add(0);
        timerDuration.add(60000);
        timerDuration.add(180000);
        timerDuration.add(300000);
        timerDuration.add(600000);
        timerDuration.add(900000);
        timerDuration.add(1200000);
        timerDuration.add(1800000);
        timerDuration.add(2400000);
        timerDuration.add(3600000);
        timerDuration.add(14400000);
        timerDuration.add(28800000);

        timer = new CountDownTimer((int) timerDuration.get(timeIndex), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                long timeLeft = millisUntilFinished / 1000;
                Log.e("millis",""+millisUntilFinished);
                Log.e("timeleft",""+timeLeft);

                // With one tick per second, about one tick lands between gongTime-1000 and
                // gongTime, so the gong plays once: with gongTime 30000, a tick at 29950 ms passes
                // both checks and starts a new bell player.
                if(millisUntilFinished<=gongTime) {
                    if(millisUntilFinished>=gongTime-1000) {
                        MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.snd_bell_gong);

                        // For gongTime 0 the bell player is created but only paused, so No gong
                        // stays silent.
                        if (gongTime == 0) {
                            player.pause();
                        } else {
                            player.start();
                        }
                    }

                }

                timerButton.setImageResource(R.drawable.icon_timer_start);
                timerText.setVisibility(View.VISIBLE);

                // Shown as minutes:seconds without zero padding, e.g. 185000 ms displays 3:5.
                long minutes = millisUntilFinished/60000;
                long seconds = (millisUntilFinished % 60000)/1000;

                timerText.setText(minutes +":"+ seconds);
                gongButton.setVisibility(View.VISIBLE);

                // Registers the gong click listener again on each tick.
                setupGongButton();

            }

            // At the end playback pauses, the play icon returns and the timer controls hide;
            // clearing timerRunning makes the next pick start a countdown without cancelling.
            @Override
            public void onFinish() {
                timerButton.setImageResource(R.drawable.icon_timer_none);
                playButton.setImageResource(R.drawable.icon_play);
                timerText.setVisibility(View.INVISIBLE);
                gongButton.setVisibility(View.INVISIBLE);

                PlayerHolder.mediaPlayer.pause();
                timerRunning = false;
            }
        }.start();
    }

    /**
     * Each tap opens the gong dialog; the chosen item selects an offset from gongTimes, matched
     * one to one with the eight labels, e.g. item 2 sets gongTime to 30000.
     */
    private void setupGongButton() {

        gongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final ArrayList gongTimes = new ArrayList();

                gongTimes.add(0);
                gongTimes.add(5000);
                gongTimes.add(30000);
                gongTimes.add(60000);
                gongTimes.add(120000);
                gongTimes.add(180000);
                gongTimes.add(300000);
                gongTimes.add(600000);

                final CharSequence[] gongItems = {" No gong ", " 5 seconds before end ", " 30 seconds before end ", " 1 minutes before end ", "2 minutes before end", "3 minutes before end", "5 minutes before end", "10 minutes before end"};

                dialogBuilder.setTitle("Gong notifies you that the timer will soon finish");

                // Captured before dialog is reassigned below, so it refers to the dialog shown
                // before this one.
                final AlertDialog previousDialog = dialog;
                dialogBuilder.setSingleChoiceItems(gongItems, gongIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:

                                // A listed item stores its index for preselection and its offset,
                                // then dismisses this dialog through the field, which by then
                                // holds it.
                                gongIndex = item;
                                gongTime = (int) gongTimes.get(item);
                                MusicDetailFragment.this.dialog.dismiss();
                                break;
                            default:
                                previousDialog.dismiss();
                                break;
                        }
                    }
                });
                dialog = dialogBuilder.create();
                dialog.show();
            }
        });
    }

    private class TimerDialog {

        void showTimerDialog(Activity activity) {

            final CharSequence[] items = {" No timer ", " 1 minute ", " 3 minute ", " 5 minute ", "10 minute", "15 minute", "20 minute", "30 minute", "40 minute", "1 hour", "4 hour", "8 hour"};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Set timer duration");

            // Inside the listener the parameter named dialog shadows the field: item 0 dismisses
            // through the parameter, other items through MusicDetailFragment.this.dialog.
            builder.setSingleChoiceItems(items, timerIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            timerIndex = item;
                            if (timerRunning) {

                                timer.cancel();

                                timerText.setVisibility(View.INVISIBLE);
                                gongButton.setVisibility(View.INVISIBLE);
                                timerButton.setImageResource(R.drawable.icon_timer_none);

                            }

                            dialog.dismiss();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            // Any duration restarts the countdown from its full length, cancelling
                            // a running one first; timerRunning is set only when none was running.
                            timerIndex = item;
                            if (timerRunning) {

                                timer.cancel();
                                startTimer(item);
                                MusicDetailFragment.this.dialog.dismiss();

                            } else {

                                timerRunning = true;
                                startTimer(item);
                                MusicDetailFragment.this.dialog.dismiss();
                            }
                            break;
                        default:
                            Toast.makeText(getActivity(), "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });

            // Assigned before show so the item handlers can dismiss it through the field.
            dialog = builder.create();
            dialog.show();
        }
    }
}
