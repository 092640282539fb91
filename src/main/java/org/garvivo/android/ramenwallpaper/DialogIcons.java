package org.garvivo.android.ramenwallpaper;

/**
 * Icons the task-kill result dialog picks from at random.
 */
public class DialogIcons {

    public static final int[] ICONS = {
            R.drawable.img_dialog_icon_01,
            R.drawable.img_dialog_icon_02,
            R.drawable.img_dialog_icon_03
    };
}
