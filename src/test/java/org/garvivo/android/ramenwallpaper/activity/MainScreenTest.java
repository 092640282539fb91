/*
 * Tests the main screen's controls against PreferenceStore. The brightness seek bar sets a label,
 * a stored value and a color-matrix offset. The filter dialog switches between Normal, Sepia, Mono
 * and Nega. Gacha stars are spent, recover over time and are refilled by a reward video, and an
 * upgrade notification leads back to this screen with a dialog. Helpers read the color matrix on
 * the main image, label texts, the gacha button's drawable id kept in its tag, and how many star
 * views are visible.
 */
package org.garvivo.android.ramenwallpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.garvivo.android.ramenwallpaper.NotificationHelper;
import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final PreferenceStore store = PreferenceStore.getInstance();

    @Before
    public void useCachedConfigs() {
        TestSupport.cachedConfigs();
    }

    private static float[] matrixOf(ImageView view) {
        // ColorMatrix holds 4 rows of 5 in a 20-float array. Index 0 is red-from-red, 4 is the red
        // offset and 9 is the green offset.
        ColorMatrix cm = new ColorMatrix();
        ((ColorMatrixColorFilter) view.getColorFilter()).getColorMatrix(cm);
        return cm.getArray();
    }

    private static String text(WallpaperMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int gachaButton(WallpaperMainActivity activity) {
        // The gacha button keeps its drawable resource id in its tag, which lets the test tell the
        // button states apart.
        return (Integer) activity.findViewById(R.id.ImageGacha).getTag();
    }

    private static int starsShown(WallpaperMainActivity activity) {
        int shown = 0;
        for (int id : new int[] {R.id.ImageStar1, R.id.ImageStar2, R.id.ImageStar3, R.id.ImageStar4}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void brightnessSeekBarShowsStoresAndFilters() {
        // Wallpaper index 2 shows livewall_003. Brightness starts at 100, shown as "±0".
        store.setWallpaper(2);
        WallpaperMainActivity activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        ImageView main = activity.findViewById(R.id.ImageMain);
        assertEquals(R.drawable.livewall_003, shadowOf(main.getDrawable()).getCreatedFromResId());
        assertEquals("±0", text(activity, R.id.TextFilter));

        SeekBar seek = activity.findViewById(R.id.SeekFilter);
        // The offset is progress - 100. Progress 150 shows "+50", stores 150 and puts 50 in the
        // red offset.
        seek.setProgress(150);
        assertEquals("+50", text(activity, R.id.TextFilter));
        assertEquals(150, store.getBrightness());
        assertEquals(50f, matrixOf(main)[4], 0f);

        // Progress 30 gives 30 - 100 = -70, which shows as "-70" and appears in the green offset
        // too.
        seek.setProgress(30);
        assertEquals("-70", text(activity, R.id.TextFilter));
        assertEquals(-70f, matrixOf(main)[9], 0f);
    }

    @Test
    public void filterDialogSetsTypeLabelMatrixAndSeekBar() {
        WallpaperMainActivity activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        ImageView main = activity.findViewById(R.id.ImageMain);
        ((SeekBar) activity.findViewById(R.id.SeekFilter)).setProgress(170);

        int[] layouts = {R.id.LayoutSepia, R.id.LayoutMono, R.id.LayoutNega};
        String[] labels = {"Sepia", "Mono", "Nega"};
        // Expected red-from-red entries: 0.9 for Sepia, the luminance weight 0.298912 for Mono and
        // -1 for Nega.
        float[] redFromRed = {0.9f, 0.298912f, -1f};
        for (int i = 0; i < layouts.length; i++) {
            activity.findViewById(R.id.LayoutPaint).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(layouts[i]).performClick();
            assertFalse(dialog.isShowing());
            // The three layouts store filter types 1 to 3 in order. Any non-Normal filter hides
            // the brightness bar.
            assertEquals(i + 1, store.getFilterType());
            assertEquals(labels[i], text(activity, R.id.TextPaint));
            assertEquals(View.GONE, activity.findViewById(R.id.LayoutSeek).getVisibility());
            assertEquals(redFromRed[i], matrixOf(main)[0], 0f);
        }

        activity.findViewById(R.id.LayoutPaint).performClick();
        // Normal stores type 0, resets brightness to 100 and shows the bar again at progress 100
        // with zero offset.
        ShadowDialog.getLatestDialog().findViewById(R.id.LayoutNormal).performClick();
        assertEquals(0, store.getFilterType());
        assertEquals("Normal", text(activity, R.id.TextPaint));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutSeek).getVisibility());
        assertEquals(100, store.getBrightness());
        assertEquals("±0", text(activity, R.id.TextFilter));
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.SeekFilter)).getProgress());
        assertEquals(0f, matrixOf(main)[4], 0f);
    }

    @Test
    public void firstGachaTapShowsIntroThenEachTapUsesAStar() {
        WallpaperMainActivity activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        View gacha = activity.findViewById(R.id.LayoutGacha);

        // The first tap only shows the intro dialog: no star is spent and nothing starts.
        gacha.performClick();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        assertEquals(4, store.getGameGachaStar());
        assertNull(shadowOf(activity).getNextStartedActivity());
        intro.findViewById(R.id.ButtonClose).performClick();
        assertFalse(intro.isShowing());

        // After the intro closes, each tap spends one star, hides one star view and starts the
        // gacha screen, from 3 down to 0. The intro never shows again.
        for (int star = 3; star >= 0; star--) {
            gacha.performClick();
            assertEquals(star, store.getGameGachaStar());
            assertEquals(star, starsShown(activity));
            assertEquals(WallpaperGachaActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertSame(intro, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noStarsLeftShowsNotEnoughStarDialog() {
        // The intro is done and no stars are left. Launch time is now, so none recover. Reward
        // time is now, so no reward is offered, and the button stays btn_gachya.
        store.setFirstGameGacha(false);
        store.setGameGachaStar(0);
        store.setLastLaunchTime(System.currentTimeMillis());
        store.setLastRewardVideoTime(System.currentTimeMillis());
        WallpaperMainActivity activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        assertEquals(R.drawable.btn_gachya, gachaButton(activity));

        // With no stars, a tap shows the not-enough-star dialog and starts nothing.
        activity.findViewById(R.id.LayoutGacha).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.ButtonClose) != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, store.getGameGachaStar());
    }

    @Test
    public void starsComeBackOnePerFiveMinutesUpToFour() {
        long now = System.currentTimeMillis();
        store.setGameGachaStar(1);
        // Worked example: 1 star plus 2 minutes already counted, and 12 minutes since last launch,
        // make 14 minutes. Two full 5-minute periods give 3 stars, and 14 - 10 = 4 minutes carry
        // over.
        store.setRecoverTimeForStar(2 * 60 * 1000);
        store.setLastLaunchTime(now - 12 * 60 * 1000);
        WallpaperMainActivity activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        assertEquals(3, store.getGameGachaStar());
        assertEquals(3, starsShown(activity));
        assertEquals(4 * 60 * 1000, store.getRecoverTimeForStar(), 1000);

        // 60 minutes would give far more than 4 stars. The count caps at 4 and the carried time
        // drops to 0.
        store.setLastLaunchTime(now - 60 * 60 * 1000);
        activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        assertEquals(4, store.getGameGachaStar());
        assertEquals(0, store.getRecoverTimeForStar());
        assertEquals(4, starsShown(activity));
    }

    @Test
    public void rewardVideoRefillsStarsAndGrantedDialogShowsOnce() {
        store.setFirstGameGacha(false);
        store.setGameGachaStar(0);
        // Stars are 0 and the reward time is not set, so the reward path is used. Launch time is
        // now, so no stars recover.
        store.setLastLaunchTime(System.currentTimeMillis());
        ActivityController<WallpaperMainActivity> controller =
                Robolectric.buildActivity(WallpaperMainActivity.class).create().start();
        WallpaperMainActivity activity = controller.get();
        // Pausing the looper holds back what resume posts. Until it runs, the button shows
        // btn_reward_disable and a tap changes nothing.
        shadowOf(Looper.getMainLooper()).pause();
        controller.resume();
        assertEquals(R.drawable.btn_reward_disable, gachaButton(activity));
        activity.findViewById(R.id.LayoutGacha).performClick();
        assertEquals(0, store.getGameGachaStar());

        // Once the looper runs, the button turns to btn_reward and a tap refills the stars to 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_reward, gachaButton(activity));
        activity.findViewById(R.id.LayoutGacha).performClick();
        assertEquals(4, store.getGameGachaStar());

        // The next resume shows the rewarded dialog and puts the button back to btn_gachya. After
        // it is closed, a later resume shows no new dialog.
        controller.pause().resume();
        Dialog granted = ShadowDialog.getLatestDialog();
        assertTrue(granted.isShowing());
        assertEquals(activity.getString(R.string.reward_rewarded_meesage),
                ((TextView) granted.findViewById(R.id.TextMessage)).getText().toString());
        assertEquals(R.drawable.btn_gachya, gachaButton(activity));
        granted.findViewById(R.id.ButtonPositive).performClick();
        assertFalse(granted.isShowing());

        controller.pause().resume();
        assertSame(granted, ShadowDialog.getLatestDialog());
    }

    @Test
    public void upgradeNotificationOpensMainScreenWithUpgradeDialog() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<WallpaperMainActivity> controller =
                Robolectric.buildActivity(WallpaperMainActivity.class).setup();
        // Kept so the test can prove the notification path opens a different dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        NotificationHelper.showUpgradeNotification(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The upgrade notification is posted with id 200 on the app's channel and logs an
        // analytics event.
        Notification notification = shadowOf(manager).getNotification(200);
        assertEquals("channel_id", notification.getChannelId());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("notification=upgrade"));

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("action_upgrade_notify", intent.getAction());
        assertEquals(WallpaperMainActivity.class.getName(), intent.getComponent().getClassName());
        // Delivering the notification's intent to the running screen opens a new non-cancelable
        // upgrade dialog. It also logs the launch source.
        controller.newIntent(intent);

        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertNotSame(before, upgrade);
        assertTrue(upgrade.isShowing());
        assertFalse(shadowOf(upgrade).isCancelable());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString()
                .contains("from_launch=upgrade_notification"));
        upgrade.findViewById(R.id.ButtonClose).performClick();
        assertFalse(upgrade.isShowing());
    }
}
