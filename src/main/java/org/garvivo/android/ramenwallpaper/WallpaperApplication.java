/*
 * Runs once per process start to set up the shared singletons and the notification channel, then
 * schedules the local-push alarm.
 */
package org.garvivo.android.ramenwallpaper;

import android.app.Application;

import org.garvivo.android.ramenwallpaper.util.SoundPlayer;
import org.garvivo.android.ramenwallpaper.util.Analytics;

public class WallpaperApplication extends Application {

    private static WallpaperApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must come before WallpaperSelector.init, which reads each wallpaper's flag through
        // PreferenceStore and would hit a null preferences object otherwise.
        PreferenceStore.getInstance().init(getApplicationContext());
        WallpaperSelector.getInstance().init();
        SoundPlayer.getInstance().resetSounds(getApplicationContext());
        NotificationHelper.createNotificationChannel(getApplicationContext());
        // Runs on every process start, so each launch sets the alarm three days ahead again.
        scheduleLocalPush();
        Analytics.getInstance().init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void scheduleLocalPush() {
        PushAlarmHelper.scheduleLocalPush(this);
    }
}
