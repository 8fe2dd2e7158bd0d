/*
 * Holds one song's title, background and sound resource IDs, plus its image IDs and names, behind
 * getters. Both arrays are stored and returned as passed, so a change through any reference is
 * seen by all.
 */
package com.zalrera.chinesemusic.model;

/**
 * A song of the detail screen: its title, background, sound and the images shown with it.
 */
public class SongInfo {

    private final String title;
    private final int backgroundRes;
    private final int songRes;
    /**
     * Nothing here checks that images and names have matching lengths.
     */
    private final int[] images;
    private final String[] names;

    /**
     * The second array is taken from the callers as they are; no screen reads it.
     */
    public SongInfo(String title, int backgroundRes, int songRes, int[] images, int[] unused, String[] names) {
        this.title = title;
        this.backgroundRes = backgroundRes;
        this.songRes = songRes;
        this.images = images;
        this.names = names;
    }

    public String getTitle() {
        return title;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getSongRes() {
        return songRes;
    }

    public int[] getImages() {
        return images;
    }

    public String[] getNames() {
        return names;
    }
}
