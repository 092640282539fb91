/*
 * Tests the wallpaper picker screen and the main screen's ways into it. Helpers find an item view
 * through its generated id, read the resource it was drawn from, and read the background color of
 * its FrameLayout cell, which marks the selection. Selecting, locking and new badges are checked
 * against the shared PreferenceStore and WallpaperSelector. Every set-wallpaper button must send
 * the live wallpaper chooser intent with LiveWallpaperService preselected.
 */
package org.garvivo.android.ramenwallpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.TestSupport;
import org.garvivo.android.ramenwallpaper.WallpaperSelector;
import org.garvivo.android.ramenwallpaper.service.LiveWallpaperService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KisekaeTest {

    private final PreferenceStore store = PreferenceStore.getInstance();
    private final WallpaperSelector selector = WallpaperSelector.getInstance();

    @Before
    public void useCachedConfigs() {
        TestSupport.cachedConfigs();
    }

    private static ImageView item(WallpaperKisekaeActivity activity, int index) {
        // Ids are one-based with three digits, so index 7 resolves to "ImageItem008".
        return activity.findViewById(activity.getResources().getIdentifier(
                String.format("ImageItem%03d", index + 1), "id", activity.getPackageName()));
    }

    private static int resOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int background(ImageView item) {
        // Each item's parent cell has a ColorDrawable background: red on the selected cell,
        // transparent on the others.
        return ((ColorDrawable) ((FrameLayout) item.getParent()).getBackground()).getColor();
    }

    private static void assertOpensChooser(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        // The same intent and extra that BaseActivity.setWallpaper builds.
        assertEquals(new ComponentName(activity, LiveWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void pickerShowsLocksSelectsUnlockedAndClearsNewBadge() {
        // Unlocking index 7 and marking it new makes its cell show a new badge.
        selector.setEnabled(7, true);
        selector.setNew(7, true);
        WallpaperKisekaeActivity activity = Robolectric.setupActivity(WallpaperKisekaeActivity.class);

        // Unlocked items show the thumbnail numbered index + 1, so index 1 shows thumb_002 and
        // index 7 shows thumb_008. The locked index 39 shows the key image.
        assertEquals(R.drawable.img_wall_thumb_002, resOf(item(activity, 1)));
        assertEquals(R.drawable.img_wall_thumb_008, resOf(item(activity, 7)));
        assertEquals(R.drawable.img_clock_key, resOf(item(activity, 39)));
        // Index 0 is selected by default.
        assertEquals(Color.RED, background(item(activity, 0)));
        FrameLayout cell = (FrameLayout) item(activity, 7).getParent();
        // A cell holds the thumbnail and, as its second child, the new badge.
        assertEquals(2, cell.getChildCount());
        assertEquals(View.VISIBLE, cell.getChildAt(1).getVisibility());

        // Tapping a locked item leaves the stored selection at 0.
        item(activity, 39).performClick();
        assertEquals(0, store.getWallpaper());

        // Tapping an unlocked item stores its index, moves the red mark and shows livewall_008 as
        // the preview. It also hides the badge and clears the new flag.
        item(activity, 7).performClick();
        assertEquals(7, store.getWallpaper());
        assertEquals(Color.TRANSPARENT, background(item(activity, 0)));
        assertEquals(Color.RED, background(item(activity, 7)));
        assertEquals(R.drawable.livewall_008, resOf((ImageView) activity.findViewById(R.id.ImageMain)));
        assertEquals(View.GONE, cell.getChildAt(1).getVisibility());
        assertFalse(selector.isNew(7));

        activity.findViewById(R.id.ImageSetWallpaper).performClick();
        assertOpensChooser(activity);
        activity.findViewById(R.id.LayoutBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenOpensPickerFromMenuAndDoubleTap() {
        // The badge preference shows a badge on the main menu. Opening the picker from the menu
        // hides the badge and clears the preference.
        store.setWallpaperBadge(true);
        WallpaperMainActivity activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageBadgeWallpaperKisekae).getVisibility());

        activity.findViewById(R.id.LayoutWallpaperKisekae).performClick();
        assertEquals(WallpaperKisekaeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.ImageBadgeWallpaperKisekae).getVisibility());
        assertFalse(store.isWallpaperBadge());

        View main = activity.findViewById(R.id.ImageMain);
        // One tap alone opens nothing; the second tap makes a double tap and opens the picker. The
        // third tap opens nothing, so a detected pair starts counting over. Double tap is not set
        // here, so this runs with its stored default.
        main.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        main.performClick();
        assertEquals(WallpaperKisekaeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setWallpaperButtonsOpenLiveWallpaperChooser() {
        // Both the main screen and the info screen must start the chooser.
        WallpaperMainActivity main = Robolectric.setupActivity(WallpaperMainActivity.class);
        main.findViewById(R.id.ImageSetWallpaper).performClick();
        assertOpensChooser(main);

        WallpaperInfoActivity info = Robolectric.setupActivity(WallpaperInfoActivity.class);
        info.findViewById(R.id.LayoutSetupWallpaper).performClick();
        assertOpensChooser(info);
    }
}
