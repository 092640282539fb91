/*
 * On each alarm, shows a local push notification when the app has not been launched for long
 * enough and WallpaperSelector reports that not all are enabled, then reschedules the local push
 * so the check repeats.
 */
package org.garvivo.android.ramenwallpaper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.garvivo.android.ramenwallpaper.PushAlarmHelper;
import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.WallpaperSelector;
import org.garvivo.android.ramenwallpaper.NotificationHelper;
import org.garvivo.android.ramenwallpaper.util.Analytics;

public class LocalPushAlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {


        long lastTime = PreferenceStore.getInstance().getLastLaunchTime();
        long diff = System.currentTimeMillis() - lastTime;
        // Taking the absolute value makes a clock set backwards still count the gap as elapsed
        // time.
        diff = Math.abs(diff);

        // a little under three days
        if (diff > 259100000L && !WallpaperSelector.getInstance().allEnabled()) {
            // Reached only when the launch gap exceeds 259100000 ms and allEnabled() is false; any
            // existing local push notification is cancelled before the new one is shown.
            NotificationHelper.cancelLocalPushNotification(context);
            NotificationHelper.showLocalPushNotification(context);

            Analytics.getInstance().logView("notification", "gacha_fullstar");
        }

        // Runs on every receipt, whether or not a notification was shown, cancelling the local
        // push before scheduling it again.
        PushAlarmHelper.cancelLocalPush(context);
        PushAlarmHelper.scheduleLocalPush(context);

    }



}
