package org.garvivo.android.ramenwallpaper.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.service.LiveWallpaperService;

/**
 * Shared by the screens that give tap feedback and set the live wallpaper.
 */
public class BaseActivity extends Activity {

    /**
     * A key click when sound is on and a short vibration when vibration is on.
     */
    protected void feedback() {
        if (PreferenceStore.getInstance().isSoundEnable()) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
        if (PreferenceStore.getInstance().isVibration()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
    }

    /**
     * Opens the system chooser with LiveWallpaperService preselected.
     */
    protected void setWallpaper() {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, LiveWallpaperService.class));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Do nothing.
        }
    }
}
