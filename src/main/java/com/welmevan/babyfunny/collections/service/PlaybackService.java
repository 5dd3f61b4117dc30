package com.welmevan.babyfunny.collections.service;

import com.welmevan.babyfunny.collections.RingtonePlayer;

/**
 * Pauses the ringtone that plays when a screen goes to the background and resumes it when a
 * screen comes back, but only the ringtone it paused, and only while the player still holds it
 * (stop() or another ringtone in between cancels the resume).
 */
public class PlaybackService {

    private static PlaybackService instance;
    // The player's id of the ringtone paused here; -1 when nothing is to be resumed.
    private int pausedId = -1;

    public static synchronized PlaybackService getInstance() {
        if (instance == null) instance = new PlaybackService();
        return instance;
    }

    /**
     * Makes the player ready before the first ringtone is played.
     */
    public void initialize() {
        RingtonePlayer.getInstance();
    }

    public void pausePlayback() {
        RingtonePlayer player = RingtonePlayer.getInstance();
        if (player.isPlaying()) {
            player.pause();
            pausedId = player.getCurrentId();
        }
    }

    public void resumePlayback() {
        RingtonePlayer player = RingtonePlayer.getInstance();
        if (pausedId != -1 && pausedId == player.getCurrentId() && !player.isPlaying()) {
            player.resume();
        }
        pausedId = -1;
    }
}
