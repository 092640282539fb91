/*
 * Robolectric smoke test of a fresh start. It first checks what the application set up before any
 * screen exists: which wallpapers start unlocked, a notification channel, a scheduled alarm and an
 * organic install-referrer analytics log. It then resolves the launcher intent and builds the main
 * screen it names, checking the default wallpaper, the star count and the filter label.
 */
package org.garvivo.android.ramenwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import org.garvivo.android.ramenwallpaper.activity.WallpaperMainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void useCachedConfigs() {
        // Marks every config as just fetched, so the ad managers read cached preferences instead
        // of fetching.
        TestSupport.cachedConfigs();
    }

    @Test
    public void launcherOpensMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof WallpaperApplication);
        // On a fresh install, index 2 is expected to be unlocked while index 3 is still locked.
        assertTrue(WallpaperSelector.getInstance().isEnabled(2));
        assertFalse(WallpaperSelector.getInstance().isEnabled(3));
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("channel_id"));
        // A non-null next alarm means startup scheduled at least one alarm.
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("install_referrer=organic"));
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage("org.garvivo.android.ramenwallpaper");
        assertEquals(WallpaperMainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // views hold their first shown state.
        Activity activity = Robolectric.buildActivity(WallpaperMainActivity.class, launch).setup().get();

        ImageView main = activity.findViewById(R.id.ImageMain);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared with R.drawable ids.
        int wallpaper = shadowOf(main.getDrawable()).getCreatedFromResId();
        String filter = ((TextView) activity.findViewById(R.id.TextPaint)).getText().toString();
        int stars = 0;
        for (int id : new int[] {R.id.ImageStar1, R.id.ImageStar2, R.id.ImageStar3, R.id.ImageStar4}) {
            stars += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // Printed only as diagnostic output; no assertion reads it.
        System.out.println("Main screen: wallpaper " + activity.getResources().getResourceEntryName(wallpaper)
                + ", stars " + stars
                + ", filter " + filter + " " + ((TextView) activity.findViewById(R.id.TextFilter)).getText()
                + ", button " + ((TextView) activity.findViewById(R.id.TextGacha)).getText());
        // Defaults: wallpaper index 0 shows livewall_001, all four stars are available and the
        // filter is Normal.
        assertEquals(R.drawable.livewall_001, wallpaper);
        assertEquals(4, stars);
        assertEquals("Normal", filter);
    }
}
