/*
 * Tracks which of 40 wallpapers are unlocked and chooses the next one to unlock. init loads the
 * unlock flags from PreferenceStore, and every change writes them back, so PreferenceStore.init
 * must run first and init must precede any other method. pickNext first draws a weighted random
 * index. After a run of misses it falls back to a uniform pick among still-locked wallpapers. The
 * miss run is kept in PreferenceStore's continuously-lose value, so it survives restarts.
 */
package org.garvivo.android.ramenwallpaper;

import java.util.ArrayList;
import java.util.List;

/**
 *　作成した壁紙を出現させる係
 */
public class WallpaperSelector {

    private static WallpaperSelector instance = new WallpaperSelector();

    /**
     * Only enabled is persisted. isNew lives in memory and resets to false when the process
     * restarts.
     */
    private static class WallpaperState {
        public boolean enabled = false;
        public boolean isNew = false;
    }

    /**
     * Index i lines up across enableKeys, defaultEnabled, wallpaperResources and wallpaperStates,
     * which each hold 40 entries. Adding a wallpaper means extending all four together with the 40
     * loop bounds.
     */
    private static final String[] enableKeys = { "PREF_WALLPAPER_enable_001", "PREF_WALLPAPER_enable_002",
            "PREF_WALLPAPER_enable_003", "PREF_WALLPAPER_enable_004", "PREF_WALLPAPER_enable_005",
            "PREF_WALLPAPER_enable_006", "PREF_WALLPAPER_enable_007", "PREF_WALLPAPER_enable_008",
            "PREF_WALLPAPER_enable_009", "PREF_WALLPAPER_enable_010", "PREF_WALLPAPER_enable_011",
            "PREF_WALLPAPER_enable_012", "PREF_WALLPAPER_enable_013", "PREF_WALLPAPER_enable_014",
            "PREF_WALLPAPER_enable_015", "PREF_WALLPAPER_enable_016", "PREF_WALLPAPER_enable_017",
            "PREF_WALLPAPER_enable_018", "PREF_WALLPAPER_enable_019", "PREF_WALLPAPER_enable_020",
            "PREF_WALLPAPER_enable_021", "PREF_WALLPAPER_enable_022", "PREF_WALLPAPER_enable_023",
            "PREF_WALLPAPER_enable_024", "PREF_WALLPAPER_enable_025", "PREF_WALLPAPER_enable_026",
            "PREF_WALLPAPER_enable_027", "PREF_WALLPAPER_enable_028", "PREF_WALLPAPER_enable_029",
            "PREF_WALLPAPER_enable_030", "PREF_WALLPAPER_enable_031", "PREF_WALLPAPER_enable_032",
            "PREF_WALLPAPER_enable_033", "PREF_WALLPAPER_enable_034", "PREF_WALLPAPER_enable_035",
            "PREF_WALLPAPER_enable_036", "PREF_WALLPAPER_enable_037", "PREF_WALLPAPER_enable_038",
            "PREF_WALLPAPER_enable_039", "PREF_WALLPAPER_enable_040" };
    /**
     * Only wallpapers 0, 1 and 2 start unlocked on a fresh install.
     */
    private static final boolean[] defaultEnabled = { true, true, true, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false };

    /**
     * When pickNext unlocks a wallpaper, selected is true and index names it; otherwise they stay
     * false and -1.
     */
    public static class Pick {
        public boolean selected = false;
        public int index = -1;
    }

    /**
     * Each row pairs a livewall drawable (column 0) with its img_wall_thumb drawable (column 1),
     * at the same index as the unlock flags.
     */
    public static final int[][] wallpaperResources = {
            { R.drawable.livewall_001, R.drawable.img_wall_thumb_001 },
            { R.drawable.livewall_002, R.drawable.img_wall_thumb_002 },
            { R.drawable.livewall_003, R.drawable.img_wall_thumb_003 },
            { R.drawable.livewall_004, R.drawable.img_wall_thumb_004 },
            { R.drawable.livewall_005, R.drawable.img_wall_thumb_005 },
            { R.drawable.livewall_006, R.drawable.img_wall_thumb_006 },
            { R.drawable.livewall_007, R.drawable.img_wall_thumb_007 },
            { R.drawable.livewall_008, R.drawable.img_wall_thumb_008 },
            { R.drawable.livewall_009, R.drawable.img_wall_thumb_009 },
            { R.drawable.livewall_010, R.drawable.img_wall_thumb_010 },
            { R.drawable.livewall_011, R.drawable.img_wall_thumb_011 },
            { R.drawable.livewall_012, R.drawable.img_wall_thumb_012 },
            { R.drawable.livewall_013, R.drawable.img_wall_thumb_013 },
            { R.drawable.livewall_014, R.drawable.img_wall_thumb_014 },
            { R.drawable.livewall_015, R.drawable.img_wall_thumb_015 },
            { R.drawable.livewall_016, R.drawable.img_wall_thumb_016 },
            { R.drawable.livewall_017, R.drawable.img_wall_thumb_017 },
            { R.drawable.livewall_018, R.drawable.img_wall_thumb_018 },
            { R.drawable.livewall_019, R.drawable.img_wall_thumb_019 },
            { R.drawable.livewall_020, R.drawable.img_wall_thumb_020 },
            { R.drawable.livewall_021, R.drawable.img_wall_thumb_021 },
            { R.drawable.livewall_022, R.drawable.img_wall_thumb_022 },
            { R.drawable.livewall_023, R.drawable.img_wall_thumb_023 },
            { R.drawable.livewall_024, R.drawable.img_wall_thumb_024 },
            { R.drawable.livewall_025, R.drawable.img_wall_thumb_025 },
            { R.drawable.livewall_026, R.drawable.img_wall_thumb_026 },
            { R.drawable.livewall_027, R.drawable.img_wall_thumb_027 },
            { R.drawable.livewall_028, R.drawable.img_wall_thumb_028 },
            { R.drawable.livewall_029, R.drawable.img_wall_thumb_029 },
            { R.drawable.livewall_030, R.drawable.img_wall_thumb_030 },
            { R.drawable.livewall_031, R.drawable.img_wall_thumb_031 },
            { R.drawable.livewall_032, R.drawable.img_wall_thumb_032 },
            { R.drawable.livewall_033, R.drawable.img_wall_thumb_033 },
            { R.drawable.livewall_034, R.drawable.img_wall_thumb_034 },
            { R.drawable.livewall_035, R.drawable.img_wall_thumb_035 },
            { R.drawable.livewall_036, R.drawable.img_wall_thumb_036 },
            { R.drawable.livewall_037, R.drawable.img_wall_thumb_037 },
            { R.drawable.livewall_038, R.drawable.img_wall_thumb_038 },
            { R.drawable.livewall_039, R.drawable.img_wall_thumb_039 },
            { R.drawable.livewall_040, R.drawable.img_wall_thumb_040 },
    };

    /**
     * Slots stay null until init fills them, so any accessor called before init throws
     * NullPointerException.
     */
    private WallpaperState[] wallpaperStates = new WallpaperState[40];

    protected WallpaperSelector() {
    }

    public static synchronized WallpaperSelector getInstance() {
        return instance;
    }

    /**
     * Updates memory and storage together, so isEnabled and the next init agree. An index outside
     * 0 to 39 throws ArrayIndexOutOfBoundsException.
     */
    public void setEnabled(int index, boolean bEnable) {
        wallpaperStates[index].enabled = bEnable;
        PreferenceStore.getInstance().putBooleanPref(enableKeys[index], bEnable);
    }

    public boolean isEnabled(int index) {
        return wallpaperStates[index].enabled;
    }

    public void init() {
        PreferenceStore store = PreferenceStore.getInstance();
        for (int i = 0; i < 40; i++) {
            wallpaperStates[i] = new WallpaperState();
            // A stored flag wins; the default applies only when the key has never been written.
            wallpaperStates[i].enabled = store.getBooleanPref(enableKeys[i], defaultEnabled[i]);
        }
    }

    /**
     * pickNext sets this with each unlock. It stays true until setNew(index, false) is called or
     * the process restarts.
     */
    public void setNew(int index, boolean bNew) {
        wallpaperStates[index].isNew = bNew;
    }

    public boolean isNew(int index) {
        return wallpaperStates[index].isNew;
    }

    public boolean allEnabled() {
        // Returns false at the first locked wallpaper, and true only when all 40 flags are set.
        for (int i = 0; i < 40; i++) {
            if (!wallpaperStates[i].enabled) {
                return false;
            }
        }
        return true;
    }

    private int pickLocked() {
        //まだ有効になっていないものからランダムに選ぶ
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < 40; i++) {
            if (!wallpaperStates[i].enabled) {
                list.add(i);
            }
        }
        // A size of 0 means every wallpaper is already unlocked, so there is nothing left to pick.
        int size = list.size();
        if (size == 0) {
            return -1;
        }

        // Math.random() is in [0, 1), so index falls in 0..size-1. For example, with 5 locked,
        // 0.99 × 5 gives 4, the last entry.
        int index = (int)(Math.random() * size);
        return list.get(index);
    }

    private int pickWeightedIndex() {
        // 40 × 14.5 = 580.0, so rand is a whole number from 0 to 579. The first band, 0..10, holds
        // 11 values and each later band holds 10. That gives index 3 odds of 11/580 and indices 4
        // to 39 odds of 10/580 each. Values 371..579, 209 of 580 (about 36%), reach -1, and
        // indices 0 to 2 are never returned. For example, rand 137 fails every test up to 130,
        // passes rand <= 140 and returns 16.
        int rand = (int)(Math.random() * (40 * 14.5));

        if (rand <= 10) {
            return 3;
        }
        if (rand <= 20) {
            return 4;
        }
        if (rand <= 30) {
            return 5;
        }
        if (rand <= 40) {
            return 6;
        }
        if (rand <= 50) {
            return 7;
        }
        if (rand <= 60) {
            return 8;
        }
        if (rand <= 70) {
            return 9;
        }
        if (rand <= 80) {
            return 10;
        }
        if (rand <= 90) {
            return 11;
        }
        if (rand <= 100) {
            return 12;
        }
        if (rand <= 110) {
            return 13;
        }
        if (rand <= 120) {
            return 14;
        }
        if (rand <= 130) {
            return 15;
        }
        if (rand <= 140) {
            return 16;
        }
        if (rand <= 150) {
            return 17;
        }
        if (rand <= 160) {
            return 18;
        }
        if (rand <= 170) {
            return 19;
        }
        if (rand <= 180) {
            return 20;
        }
        if (rand <= 190) {
            return 21;
        }
        if (rand <= 200) {
            return 22;
        }
        if (rand <= 210) {
            return 23;
        }
        if (rand <= 220) {
            return 24;
        }
        if (rand <= 230) {
            return 25;
        }
        if (rand <= 240) {
            return 26;
        }
        if (rand <= 250) {
            return 27;
        }
        if (rand <= 260) {
            return 28;
        }
        if (rand <= 270) {
            return 29;
        }
        if (rand <= 280) {
            return 30;
        }
        if (rand <= 290) {
            return 31;
        }
        if (rand <= 300) {
            return 32;
        }
        if (rand <= 310) {
            return 33;
        }
        if (rand <= 320) {
            return 34;
        }
        if (rand <= 330) {
            return 35;
        }
        if (rand <= 340) {
            return 36;
        }
        if (rand <= 350) {
            return 37;
        }
        if (rand <= 360) {
            return 38;
        }
        if (rand <= 370) {
            return 39;
        }

        return -1;
    }

    public Pick pickNext() {
        Pick pick = new Pick();

        //まずは確率で選ぶ
        int index = pickWeightedIndex();
        // A weighted hit on a wallpaper that is already unlocked, or a -1 draw, falls through to
        // the miss handling below.
        if (index != -1) {
            if (!isEnabled(index) ){
                //選択された
                pick.selected = true;
                pick.index = index;
                setEnabled(index, true);
                setNew(index, true);
            }
        }

        if (!pick.selected) {
            //確率では選ばれなかった。ハズレカウント。
            int count = PreferenceStore.getInstance().getContinuouslyLose();
            // Counts 0 to 9 are bumped and return an empty Pick, so ten misses in a row give
            // nothing. On the eleventh miss the stored count is 10, this branch is skipped, and
            // pickLocked unlocks one wallpaper if any is still locked.
            if (count < 10) {
                //10回以内は何もしない
                PreferenceStore.getInstance().setContinuouslyLose(count + 1);
                return pick;
            }

            //まだ有効になっていないものからランダムに選ぶ
            index = pickLocked();
            if (index == -1) {
                // With all 40 unlocked this returns early, leaving the stored count as it is
                // instead of resetting it.
                return pick;
            }
            pick.selected = true;
            pick.index = index;
            setEnabled(index, true);
            setNew(index, true);
        }

        //選ばれた時はカウントリセット
        PreferenceStore.getInstance().setContinuouslyLose(0);
        return pick;
    }
}
