/*
 * Tests the info and settings screen. The three toggles start from PreferenceStore values and
 * write back to it on tap. Row taps give vibration feedback only when vibration is enabled.
 * Other-app rows ask in a non-cancelable dialog before opening a store page with a referrer. The
 * comic row clears its badge and opens the comic page, and the review row opens this app's own
 * store page. startedUri takes the next intent from the shadow's started-activity queue, so each
 * call uses up one intent.
 */
package org.garvivo.android.ramenwallpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.time.Duration;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private final PreferenceStore store = PreferenceStore.getInstance();
    /**
     * The Robolectric application context; its package name feeds the expected store URI and the
     * user-agent suffix.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void useCachedConfigs() {
        TestSupport.cachedConfigs();
    }

    private static String startedUri(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Returns the full data URI so callers can compare scheme, id and referrer in one
        // assertion.
        return intent.getDataString();
    }

    @Test
    public void togglesShowAndStoreSettings() {
        // Vibration and double tap are written before the screen starts so the toggles load them.
        // Sound is not written, and it is expected to be on.
        store.setVibration(true);
        store.setDoubleTapEnable(false);
        WallpaperInfoActivity activity = Robolectric.setupActivity(WallpaperInfoActivity.class);
        ToggleButton sound = activity.findViewById(R.id.ToggleSound);
        ToggleButton vibration = activity.findViewById(R.id.ToggleVibration);
        ToggleButton doubleTap = activity.findViewById(R.id.ToggleDoubleTap);
        assertTrue(sound.isChecked());
        assertTrue(vibration.isChecked());
        assertFalse(doubleTap.isChecked());

        // Each click flips both the toggle and the stored setting.
        sound.performClick();
        vibration.performClick();
        doubleTap.performClick();
        assertFalse(store.isSoundEnable());
        assertFalse(store.isVibration());
        assertTrue(store.isDoubleTapEnable());
    }

    @Test
    public void rowsGiveFeedbackBySettings() {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        WallpaperInfoActivity activity = Robolectric.setupActivity(WallpaperInfoActivity.class);
        // Vibration is not enabled before this tap, so the review row's feedback does not vibrate.
        activity.findViewById(R.id.LayoutReview).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());

        store.setVibration(true);
        activity.findViewById(R.id.LayoutReview).performClick();
        // Once vibration is on, the same tap vibrates for 50 ms, the length BaseActivity.feedback
        // uses.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void otherAppRowsAskThenOpenStoreWithReferrer() {
        WallpaperInfoActivity activity = Robolectric.setupActivity(WallpaperInfoActivity.class);
        // Clears intents started during setup so the queue holds only what the row taps start.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.LayoutApp02).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is not cancelable, so it closes only through its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.ButtonNo).performClick();
        assertFalse(dialog.isShowing());
        // Choosing No closes the dialog without starting anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        String[] packages = {"catlinestamp", "catbattery", "catphotomemo"};
        int[] rows = {R.id.LayoutApp01, R.id.LayoutApp02, R.id.LayoutApp03};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.ButtonYes).performClick();
            assertFalse(dialog.isShowing());
            // The referrer is "wallpaper_" plus getReferrer's last package segment, which is
            // "ramenwallpaper" for this app.
            assertEquals("market://details?id=org.garvivo.android." + packages[i]
                    + "&referrer=wallpaper_ramenwallpaper", startedUri(activity));
        }
        // Opening a store page logs an analytics event carrying this parameter.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("native_wallpaper=google_play"));
    }

    @Test
    public void comicRowClearsBadgeAndOpensComicPage() {
        // extra_comic_badge set to true makes the comic row show its badge.
        WallpaperInfoActivity info = Robolectric.buildActivity(WallpaperInfoActivity.class,
                new Intent(context, WallpaperInfoActivity.class).putExtra("extra_comic_badge", true)).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.ImageBadgeComic).getVisibility());
        info.findViewById(R.id.LayoutComic).performClick();
        assertEquals(View.GONE, info.findViewById(R.id.ImageBadgeComic).getVisibility());
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(WallpaperComicActivity.class.getName(), intent.getComponent().getClassName());

        // The comic screen is built from the intent the info screen started, so it gets the same
        // extras.
        WallpaperComicActivity comic = Robolectric.buildActivity(WallpaperComicActivity.class, intent).setup().get();
        WebView webView = comic.findViewById(R.id.WebComic);
        assertEquals("http://studio.example/lite/comic/comic.php", shadowOf(webView).getLastLoadedUrl());
        // The web view's user agent ends with the app's package name in square brackets.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" [" + context.getPackageName() + "]"));
        assertEquals(1, ((LinearLayout) comic.findViewById(R.id.LayoutAd)).getChildCount());
        // After one second of main-looper time, a toast with the expected waiting text has
        // appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("しばらくお待ちください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewRowOpensStorePage() {
        WallpaperInfoActivity activity = Robolectric.setupActivity(WallpaperInfoActivity.class);
        activity.findViewById(R.id.LayoutReview).performClick();
        // The review link carries the full package name and no referrer.
        assertEquals("market://details?id=" + context.getPackageName(), startedUri(activity));
    }
}
