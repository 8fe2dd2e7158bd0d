/*
 * A static MediaPlayer slot shared across screens; it is null until assigned.
 */
package com.zalrera.chinesemusic.player;

import android.media.MediaPlayer;

/**
 * Holds the one player that the detail screen plays, pauses and sets the volume of.
 */
public class PlayerHolder {

    public static MediaPlayer mediaPlayer;
}
