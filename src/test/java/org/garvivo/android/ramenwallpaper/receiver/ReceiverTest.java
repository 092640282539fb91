/*
 * Exercises the local-push alarm, the notification it posts and the install-referrer broadcast
 * under Robolectric. The alarm manager shadow finds and fires the scheduled ALARM_LOCALPUSH alarm,
 * and the notification manager shadow looks up notification id 3. Both come from the application
 * context once per test instance. Last launch time, unlocked wallpapers and the install referrer
 * are set or read through PreferenceStore and WallpaperSelector.
 */
package org.garvivo.android.ramenwallpaper.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.TestSupport;
import org.garvivo.android.ramenwallpaper.WallpaperSelector;
import org.garvivo.android.ramenwallpaper.activity.WallpaperMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    /**
     * Three days in milliseconds: 259,200,000.
     */
    private static final long THREE_DAYS = 3 * 24 * 60 * 60 * 1000L;

    private final PreferenceStore store = PreferenceStore.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Fires the scheduled local push and checks that it was scheduled again three days ahead.
     */
    private void fireLocalPush() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("org.garvivo.android.ramenwallpaper.alarm.ALARM_LOCALPUSH",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing must leave exactly one pending alarm, and it must be a new one, so each push
        // replaces itself instead of stacking.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotSame(alarm, alarms.peekNextScheduledAlarm());
        assertEquals(System.currentTimeMillis() + THREE_DAYS, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 5000);
    }

    @Test
    public void localPushShowsAfterThreeDaysAwayAndMainScreenCancelsIt() {
        // Nothing has run yet, so application start-up has already scheduled the first alarm three
        // days ahead.
        assertEquals(System.currentTimeMillis() + THREE_DAYS, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 5000);
        // A last launch exactly three days back is enough for the push to post its notification.
        store.setLastLaunchTime(System.currentTimeMillis() - THREE_DAYS);

        fireLocalPush();
        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals(context.getString(R.string.local_push_message),
                notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WallpaperMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("action_local_push", open.getAction());

        TestSupport.cachedConfigs();
        // Launching the main screen with the notification's own intent must cancel notification 3.
        Robolectric.buildActivity(WallpaperMainActivity.class, open).setup();
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void localPushStaysQuietWhenRecentlyLaunchedOrAllUnlocked() {
        // 259,000,000 ms is 200 seconds short of three days, so no notification is expected.
        store.setLastLaunchTime(System.currentTimeMillis() - 259000000L);
        fireLocalPush();
        assertNull(shadowOf(notifications).getNotification(3));

        store.setLastLaunchTime(System.currentTimeMillis() - THREE_DAYS);
        // With wallpapers 0 to 39 enabled, no notification is expected even three days after the
        // last launch.
        for (int i = 0; i < 40; i++) {
            WallpaperSelector.getInstance().setEnabled(i, true);
        }
        fireLocalPush();
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void installReferrerIsStoredEncodedAndReported() {
        // With no extra, or with only other extras, the stored value is "organic".
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("organic", store.getInstallReferrer());
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("utm_source", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("organic", store.getInstallReferrer());

        // The value is stored form-encoded, so the space becomes "+" and "&" becomes "%26". The
        // same encoded value is expected in both FirebaseAnalytics log lines.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "a b&c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a+b%26c", store.getInstallReferrer());
        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(log.contains("background install_referrer=a+b%26c"));
        assertTrue(log.contains("user_property install_referrer=a+b%26c"));
    }
}
