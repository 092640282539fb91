/*
 * Tests the gacha draw screen and the draw rules in WallpaperSelector. runGacha starts the screen
 * and moves the main looper clock through the draw animation until the result layout replaces the
 * spinning one. The tests then check the shared PreferenceStore and WallpaperSelector singletons:
 * locked count, losing streak, badge flag and new flag. The last test calls pickNext directly to
 * pin down the guaranteed hit after a run of misses.
 */
package org.garvivo.android.ramenwallpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.TestSupport;
import org.garvivo.android.ramenwallpaper.WallpaperSelector;
import org.garvivo.android.ramenwallpaper.util.SoundPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GachaTest {

    private final PreferenceStore store = PreferenceStore.getInstance();
    private final WallpaperSelector selector = WallpaperSelector.getInstance();

    @Before
    public void useCachedConfigs() {
        TestSupport.cachedConfigs();
    }

    /**
     * Counts locked entries over indices 0 to 39, so the tests assume 40 wallpapers.
     */
    private int lockedCount() {
        int locked = 0;
        for (int i = 0; i < 40; i++) {
            if (!selector.isEnabled(i)) {
                locked++;
            }
        }
        return locked;
    }

    private WallpaperGachaActivity runGacha() {
        WallpaperGachaActivity activity = Robolectric.setupActivity(WallpaperGachaActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutGacha).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutGachaEnd).getVisibility());
        // At 2100 ms the result is still hidden. At 2500 ms it has replaced the draw layout, so
        // the switch falls between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutGachaEnd).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutGacha).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutGachaEnd).getVisibility());
        return activity;
    }

    @Test
    public void hitUnlocksWallpaperShowsItAndSetsBadge() {
        // Every media source reports a 100 ms duration, so MediaPlayer.create succeeds under
        // Robolectric. The hit sound can then finish before SoundPlayer's 2000 ms cutoff.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Until resetSounds runs, SoundPlayer's players are null and the draw plays no sound.
        SoundPlayer.getInstance().resetSounds(RuntimeEnvironment.getApplication());
        // A streak of 10 makes the next draw the eleventh miss in a row.
        // eleventhMissInARowUnlocksALockedWallpaper shows that such a draw always unlocks, so this
        // draw is a sure hit.
        store.setContinuouslyLose(10);

        WallpaperGachaActivity activity = runGacha();

        // Indices 0 to 2 start unlocked, leaving 37 locked. One hit leaves 36.
        assertEquals(36, lockedCount());
        assertEquals(0, store.getContinuouslyLose());
        assertTrue(store.isWallpaperBadge());
        int won = -1;
        // Scans from 3 because 0 to 2 were already unlocked. Only one entry was just won, so the
        // last enabled index found is the won one.
        for (int i = 3; i < 40; i++) {
            if (selector.isEnabled(i)) {
                won = i;
            }
        }
        assertTrue(selector.isNew(won));
        assertEquals(activity.getString(R.string.dialog_gacha_hit),
                ((TextView) activity.findViewById(R.id.TextMsg)).getText().toString());
        ImageView stamp = activity.findViewById(R.id.ImageGetStamp);
        assertEquals(View.VISIBLE, stamp.getVisibility());
        // The stamp shows the first resource in the won wallpaper's row of wallpaperResources.
        assertEquals(WallpaperSelector.wallpaperResources[won][0], shadowOf(stamp.getDrawable()).getCreatedFromResId());
        assertTrue(((LinearLayout) activity.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);

        activity.findViewById(R.id.ImageBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missShowsMissTextAndHidesImage() {
        // Sound is off, so no players are needed. With all 40 unlocked, the draw can only miss.
        store.setSoundEnable(false);
        for (int i = 0; i < 40; i++) {
            selector.setEnabled(i, true);
        }

        WallpaperGachaActivity activity = runGacha();

        assertEquals(activity.getString(R.string.gacha_miss),
                ((TextView) activity.findViewById(R.id.TextMsg)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ImageGetStamp).getVisibility());
        assertFalse(store.isWallpaperBadge());
    }

    @Test
    public void eleventhMissInARowUnlocksALockedWallpaper() {
        // Unlocking 3 to 38 leaves 39 as the only locked entry, so any hit must be index 39. Each
        // miss raises the streak to the number of draws so far. The bound of 11 proves a hit comes
        // by the eleventh draw at the latest.
        for (int i = 3; i < 39; i++) {
            selector.setEnabled(i, true);
        }
        int draws = 0;
        while (selector.isEnabled(39) == false) {
            WallpaperSelector.Pick pick = selector.pickNext();
            draws++;
            if (pick.selected) {
                assertEquals(39, pick.index);
            } else {
                assertEquals(draws, store.getContinuouslyLose());
            }
            assertTrue(draws <= 11);
        }
        // A hit resets the streak to 0.
        assertEquals(0, store.getContinuouslyLose());

        // With nothing left to unlock, the next draw misses and the streak restarts at 1.
        WallpaperSelector.Pick pick = selector.pickNext();
        assertFalse(pick.selected);
        assertEquals(1, store.getContinuouslyLose());
        assertTrue(selector.allEnabled());
    }
}
