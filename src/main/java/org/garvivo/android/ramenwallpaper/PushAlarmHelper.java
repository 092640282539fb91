/*
 * Schedules and cancels a wake-up alarm that broadcasts the local-push action to this package
 * three days after scheduling. Both calls rebuild the same PendingIntent, so cancel matches what
 * schedule registered.
 */
package org.garvivo.android.ramenwallpaper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.garvivo.android.ramenwallpaper.util.AlarmScheduler;

public class PushAlarmHelper {
    /**
     * 3 × 24 × 60 × 60 = 259,200 is computed in int, then × 1000L gives 259,200,000 ms as a long.
     */
    private static final long THREE_DAYS = (3 * 24 * 60 * 60 * 1000L);

    public static void scheduleLocalPush(Context context) {
        long startTime = System.currentTimeMillis() + THREE_DAYS;
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.schedule(AlarmManager.RTC_WAKEUP, startTime, createPushIntent(context));
    }

    public static void cancelLocalPush(Context context) {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.cancel(createPushIntent(context));
    }

    private static PendingIntent createPushIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("org.garvivo.android.ramenwallpaper.alarm.ALARM_LOCALPUSH");
        intent.setPackage(context.getPackageName());
        // Same action, package and request code 0 every time. FLAG_UPDATE_CURRENT reuses an
        // existing matching PendingIntent instead of creating a new one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
