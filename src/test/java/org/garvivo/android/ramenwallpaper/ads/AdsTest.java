/*
 * Checks three ad surfaces of the main screen: the banner slot, the launch-time notification
 * dialog and the recommended banner. Each test seeds string, int or long preferences through
 * PreferenceStore, launches WallpaperMainActivity, and inspects views, dialogs or the next started
 * activity. A comma-separated weight string drives the banner choice. The notification dialog
 * depends on a cached "###"-separated record plus a launch counter and the last offered id. The
 * recommended banner uses a comma-separated setting and a PNG stored under the app's files
 * directory. TestSupport.drainWorker is called wherever results depend on background work.
 */
package org.garvivo.android.ramenwallpaper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.socdm.d.adgeneration.ADG;

import java.io.File;
import java.io.FileOutputStream;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.TestSupport;
import org.garvivo.android.ramenwallpaper.activity.WallpaperMainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final PreferenceStore store = PreferenceStore.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void useCachedConfigs() {
        TestSupport.cachedConfigs();
    }

    private static WallpaperMainActivity launch() {
        return Robolectric.setupActivity(WallpaperMainActivity.class);
    }

    private static LinearLayout banner(Activity activity) {
        return activity.findViewById(R.id.LayoutAd);
    }

    @Test
    public void bannerUsesCachedWeightsWithoutFetching() {
        // Remembering the fetch time before launch lets the last assertion prove that no new
        // config fetch happened while the cached weights were used.
        long fetched = store.getLongPref("pref_normal_lasttime", 0);
        // With "100,0,100,0" the banner is expected to be an ADG view; with "0,100,0,100" it is
        // expected to be an AdView.
        store.putStringPref("pref_normal_sdk", "100,0,100,0");
        assertTrue(banner(launch()).getChildAt(0) instanceof ADG);
        store.putStringPref("pref_normal_sdk", "0,100,0,100");
        WallpaperMainActivity admob = launch();
        assertTrue(banner(admob).getChildAt(0) instanceof AdView);
        // The main image must still have a measured height with the banner in place.
        assertTrue(admob.findViewById(R.id.ImageMain).getHeight() > 0);
        assertEquals(fetched, store.getLongPref("pref_normal_lasttime", 0));
    }

    @Test
    public void malformedBannerConfigFallsBackToEvenSplit() {
        // Three values instead of four, which the test expects to be treated as an even split.
        store.putStringPref("pref_normal_sdk", "100,0,100");
        WallpaperMainActivity activity = launch();
        // Each manager refresh adds one more view to the same banner layout, so 40 refreshes plus
        // the one from launch give 41 children.
        for (int i = 0; i < 40; i++) {
            new NormalAdManager(activity).refresh();
        }
        int adg = 0;
        for (int i = 0; i < banner(activity).getChildCount(); i++) {
            if (banner(activity).getChildAt(i) instanceof ADG) {
                adg++;
            }
        }
        assertEquals(41, banner(activity).getChildCount());
        // The bounds 6 to 35 allow for random choice. An even split over 41 draws expects about 20
        // ADG views, while the fixed weights above would give 0 or 41.
        assertTrue("ADG views: " + adg, adg > 5 && adg < 36);
    }

    /**
     * Activity from the most recent notificationAdAfterLaunch call, kept so a test can read what
     * it started.
     */
    private WallpaperMainActivity launched;

    /**
     * The dialog can appear after background work, so this polls up to ten times, sleeping 50 ms
     * and idling the main looper each round. It returns null if no alert dialog appeared within
     * about half a second.
     */
    private AlertDialog notificationAdAfterLaunch() throws InterruptedException {
        launched = launch();
        for (int wait = 0; wait < 10 && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sets the launch count to 3 so the coming launch is the fourth, stores the current time as
     * the record's fetch time, then stores the record itself.
     */
    private void cachedRecord(String record) {
        store.putIntPref("pref_peron_launch_count", 3);
        store.putLongPref("pref_peron_get_time", System.currentTimeMillis());
        store.putStringPref("pref_peron", record);
    }

    @Test
    public void notificationAdOffersUninstalledAppOncePerIdFromFourthLaunch() throws Exception {
        // The first three launches show no dialog, and each raises the launch count by one.
        for (int launch = 1; launch <= 3; launch++) {
            assertNull(notificationAdAfterLaunch());
            assertEquals(launch, store.getIntPref("pref_peron_launch_count", 0));
        }
        // Fields are id 5, the target package, two "-" placeholders, then two message texts. The
        // test expects the last text as the dialog message and 5 as the stored offered id.
        cachedRecord("5###com.example.other###-###-###ja text###other text");

        AlertDialog dialog = notificationAdAfterLaunch();
        assertEquals("other text", shadowOf(dialog).getMessage().toString());
        assertEquals(5, store.getIntPref("pref_peroned_id", 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The positive button opens the store page of the target package with a fixed referrer.
        assertEquals("market://details?id=com.example.other&referrer=peron_ramenwallpaper",
                shadowOf(launched).getNextStartedActivity().getDataString());

        // Reset so getLatestAlertDialog only sees a new dialog. Id 5 was already offered, so no
        // dialog is expected.
        ShadowAlertDialog.reset();
        assertNull(notificationAdAfterLaunch());
    }

    @Test
    public void notificationAdSkipsOldIdsBadRecordsAndInstalledApps() throws Exception {
        // Id 7 is already offered, so record 7 is not newer. Record 8 has five fields instead of
        // six. Record 9 targets this app, which is installed.
        store.putIntPref("pref_peroned_id", 7);
        String[] records = {
                "7###com.example.other###-###-###ja###en",
                "8###com.example.other###-###ja###en",
                "9###" + context.getPackageName() + "###-###-###ja###en",
        };
        for (String record : records) {
            cachedRecord(record);
            assertNull(record, notificationAdAfterLaunch());
        }
        // The stored id ends at 9, so the record for the installed app still advances the offered
        // id even though no dialog is shown.
        assertEquals(9, store.getIntPref("pref_peroned_id", 0));
    }

    private WallpaperMainActivity launchWithRecommendation(String type, String target) throws Exception {
        // Writes an 8x8 PNG named like the last path segment of the image URL below, and the
        // banner is then expected to show a bitmap.
        File dir = new File(context.getFilesDir(), "interstitial");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "banner.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The setting's fields are type, two texts, target and image URL.
        store.putStringPref("pref_key_interstitial_str",
                type + ",ja text,other text," + target + ",http://img.example/ads/banner.png");
        WallpaperMainActivity activity = launch();
        TestSupport.drainWorker();
        return activity;
    }

    @Test
    public void recommendedBannerShowsCachedSettingAndOpensItsTarget() throws Exception {
        WallpaperMainActivity activity = launchWithRecommendation("app", "com.example.app");
        assertTrue(((ImageView) activity.findViewById(R.id.ImageAd)).getDrawable() instanceof BitmapDrawable);
        TextView text = activity.findViewById(R.id.TextAd);
        assertEquals("other text", text.getText().toString());
        // Exactly one underline span covers the 10 characters of "other text".
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, 10, UnderlineSpan.class).length);
        text.performClick();
        assertEquals("market://details?id=com.example.app&referrer=batterycharge",
                shadowOf(activity).getNextStartedActivity().getDataString());

        launchWithRecommendation("url", "http://site.example/page").findViewById(R.id.TextAd).performClick();
        assertEquals("http://site.example/page",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        activity = launchWithRecommendation("line", "1234");
        activity.findViewById(R.id.TextAd).performClick();
        assertEquals("line://shop/detail/1234", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void recommendedBannerFallsBackToDefault() throws Exception {
        // Only three fields, so the default image and text are expected and the activity must not
        // finish.
        store.putStringPref("pref_key_interstitial_str", "app,too,few");
        WallpaperMainActivity activity = launch();
        TestSupport.drainWorker();
        ImageView image = activity.findViewById(R.id.ImageAd);
        assertEquals(R.drawable.img_icon_charging_default, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("Pesoguin Facebook", ((TextView) activity.findViewById(R.id.TextAd)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
