/*
 * Plays the app's background, gacha and result sounds through one shared instance that holds four
 * MediaPlayer slots. resetSounds must run first to create the background, start and hit players;
 * until then playBgm, playStart, restartStart and playGachaSequence do nothing. Win and lose
 * sounds share the effect slot, and each new one releases the one before it. playGachaSequence
 * plays the hit sound and then a random win sound, and it rebuilds the hit player two seconds
 * later.
 */
package org.garvivo.android.ramenwallpaper.util;

import android.content.Context;
import android.media.MediaPlayer;

import org.garvivo.android.ramenwallpaper.R;

public class SoundPlayer {

    private static SoundPlayer instance = new SoundPlayer();

    private static final int[] winSounds = {R.raw.win01, R.raw.win02, R.raw.win03, R.raw.win04, R.raw.win05};
    private static final int[] loseSounds = {R.raw.lose01, R.raw.lose02, R.raw.lose03, R.raw.lose04, R.raw.lose05,
                                             R.raw.lose06, R.raw.lose07, R.raw.lose08, R.raw.lose09, R.raw.lose10,
                                             R.raw.lose11, R.raw.lose12};


    private MediaPlayer bgmPlayer = null;
    private MediaPlayer startPlayer = null;
    private MediaPlayer hitPlayer = null;
    private MediaPlayer effectPlayer = null;

    protected SoundPlayer(){
    }

    public static synchronized SoundPlayer getInstance() {
        return instance;
    }


    private void playWin(final Context context) {
        // Math.random() returns a value in [0,1), so the index runs from 0 to length-1. For
        // example, 0.99 × 5 is 4.95, which the cast turns into 4.
        int index = (int)(Math.random() * winSounds.length);
        // The previous effect player is released before it is replaced, which frees it and cuts
        // off any win or lose sound that is still playing.
        if (effectPlayer != null) {
            effectPlayer.release();
        }
        effectPlayer = MediaPlayer.create(context, winSounds[index]);
        effectPlayer.start();
    }


    public void playGachaSequence(final Context context){
        if(hitPlayer != null){
            // The listener is set only on the current hit player. The replacement built two
            // seconds later has no listener until this method runs again.
            hitPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playWin(context);
                }
            });
            hitPlayer.start();
            // After 2000 ms the hit player is stopped, released and rebuilt from gacha_hit, so the
            // next call plays it from the beginning.
            MainThread.postDelayed(new MainThread.Callback() {
                @Override
                public void perform() {
                    hitPlayer.stop();
                    hitPlayer.release();
                    hitPlayer = MediaPlayer.create(context, R.raw.gacha_hit);
                }
            }, 2000L);
        }
    }

    public void playBgm() {
        if(bgmPlayer != null) {
            bgmPlayer.start();
        }
    }


    public void playLose(final Context context) {
        // The range is the same as in playWin: twelve lose sounds give an index from 0 to 11.
        int index = (int)(Math.random() * loseSounds.length);

        if (effectPlayer != null) {
            effectPlayer.release();
        }
        effectPlayer = MediaPlayer.create(context, loseSounds[index]);
        effectPlayer.start();
    }

    public void playStart() {
        if(startPlayer != null) {
            startPlayer.start();
        }
    }

    /**
     * Rebuilding the player lets gacha_start play again from its beginning.
     */
    public void restartStart(final Context context) {
        if(startPlayer != null) {
            startPlayer.stop();
            startPlayer.release();
            startPlayer = MediaPlayer.create(context, R.raw.gacha_start);
        }
    }

    /**
     * Each player is stopped and released before it is replaced, so repeated calls do not leave
     * old players holding resources. The new players are created with the given context.
     */
    public void resetSounds(final Context context) {
        if(bgmPlayer != null){
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
        bgmPlayer = MediaPlayer.create(context, R.raw.sakusaku);
        if(startPlayer != null){
            startPlayer.stop();
            startPlayer.release();
            startPlayer = null;
        }
        startPlayer = MediaPlayer.create(context, R.raw.gacha_start);
        if(hitPlayer != null){
            hitPlayer.stop();
            hitPlayer.release();
            hitPlayer = null;
        }
        hitPlayer = MediaPlayer.create(context, R.raw.gacha_hit);
    }

}
