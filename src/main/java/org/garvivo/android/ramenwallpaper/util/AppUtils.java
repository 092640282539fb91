/*
 * Static helpers with no state of their own. They pick a random index that avoids a previous pick,
 * check the device language, and open browser or store pages, doing nothing when no app can handle
 * the intent. They also derive a referrer from the package name, test whether a package is
 * installed, and read display metrics, taking everything from the Context or Activity passed in.
 */
package org.garvivo.android.ramenwallpaper.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

public class AppUtils {

    /**
     * A random index from 0 to size - 1 other than exclude; -1 excludes nothing.
     */
    public static int randomIndex(int size, int exclude) {
        int index;
        do {
            // Math.random() is below 1.0, so index is 0 to size - 1. The loop retries only while
            // it hits exclude and another value exists. With size 1 and exclude 0 it returns 0
            // instead of spinning, and exclude -1 never matches.
            index = (int) (Math.random() * size);
        } while (index == exclude && size > 1);
        return index;
    }

    public static boolean isJapanese() {
        // Only language codes are compared, so every Japanese region variant counts as Japanese.
        return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start from a Context that is not an Activity, such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Do nothing.
        }
    }

    /**
     * idAndQuery is the package name, optionally followed by "&referrer=...".
     */
    public static void openMarket(Activity activity, String idAndQuery) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + idAndQuery)));
        } catch (ActivityNotFoundException e) {
            // Do nothing.
        }
    }

    /**
     * The last segment of the package name, e.g. "ramenwallpaper".
     */
    public static String getReferrer(Context context) {
        String packageName = context.getPackageName();
        // When there is no dot, lastIndexOf gives -1, so +1 starts at 0 and the whole name is
        // returned.
        return packageName.substring(packageName.lastIndexOf(".") + 1);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 fetch the basic info. Only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int screenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. 3 dp at density 1.5 is 4.5,
        // plus 0.5 is 5.0, so 5; truncation alone would give 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
