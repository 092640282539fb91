/*
 * Drives the main screen's task-kill feature and the process filter behind it under Robolectric,
 * using a fake set of launcher entries and running processes. runningApps seeds the package
 * manager and activity manager shadows. Each test then either launches WallpaperMainActivity or
 * calls ProcessKiller directly. spinUntilResult covers the shared sequence of spinner dialog,
 * background work and result dialog, and the activity manager shadow's last killed package shows
 * which kill ran last. The preference store is read and written directly to set up or check the
 * last kill time.
 */
package org.garvivo.android.ramenwallpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.garvivo.android.ramenwallpaper.DialogIcons;
import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.TestSupport;
import org.garvivo.android.ramenwallpaper.util.ProcessKiller;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskKillTest {

    private final PreferenceStore store = PreferenceStore.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = context.getSystemService(ActivityManager.class);

    @Before
    public void useCachedConfigs() {
        TestSupport.cachedConfigs();
    }

    /**
     * Builds a process entry with pid 1 whose package list is the given packages; more than one
     * package marks a process shared by several apps.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name, String... packages) {
        return new ActivityManager.RunningAppProcessInfo(name, 1, packages);
    }

    /**
     * Registers one launcher activity for the package, running in a process named after the
     * package, with the given ApplicationInfo flags such as FLAG_SYSTEM or FLAG_PERSISTENT.
     */
    private void launcherEntry(String packageName, int flags) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.processName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Eight launcher entries against ten processes, of which only game, mail and this app are
     * expected to be killable. The others cover a system flag, a persistent flag, two com.android
     * packages, a process shared with a second package, a ":remote" process of a launcher app and
     * a process with no launcher entry.
     */
    private void runningApps() {
        launcherEntry("com.example.game", 0);
        launcherEntry("com.example.mail", 0);
        launcherEntry(context.getPackageName(), 0);
        launcherEntry("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        launcherEntry("com.example.persistent", ApplicationInfo.FLAG_PERSISTENT);
        launcherEntry("com.android.phone", 0);
        launcherEntry("com.android.inputmethod.latin", 0);
        launcherEntry("com.example.shared", 0);
        shadowOf(activityManager).setProcesses(Arrays.asList(
                process("com.example.game", "com.example.game"),
                process("com.example.mail", "com.example.mail"),
                process(context.getPackageName(), context.getPackageName()),
                process("com.example.system", "com.example.system"),
                process("com.example.persistent", "com.example.persistent"),
                process("com.android.phone", "com.android.phone"),
                process("com.android.inputmethod.latin", "com.android.inputmethod.latin"),
                process("com.example.shared", "com.example.shared", "com.example.plugin"),
                process("com.example.game:remote", "com.example.game"),
                process("com.example.nolauncher", "com.example.nolauncher")));
    }

    /**
     * Expects the spinner dialog to be showing with its animation running. It then runs queued
     * worker jobs and advances the main looper clock four seconds so delayed main-thread steps
     * run. Afterwards the spinner must be gone and a different dialog showing, which is returned.
     */
    private Dialog spinUntilResult() throws InterruptedException {
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertNotNull(spinner.findViewById(R.id.ViewSpiner).getAnimation());
        TestSupport.drainWorker();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(spinner.isShowing());
        Dialog result = ShadowDialog.getLatestDialog();
        assertNotSame(spinner, result);
        assertTrue(result.isShowing());
        return result;
    }

    @Test
    public void taskKillSpinsKillsAndShowsResultDialog() throws Exception {
        runningApps();
        WallpaperMainActivity activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        ImageView badge = activity.findViewById(R.id.ImageBadgeTaskkill);
        assertEquals(View.VISIBLE, badge.getVisibility());

        activity.findViewById(R.id.LayoutTaskkill).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        // The last kill time must be within five seconds of now and is already set by the time the
        // click returns.
        assertEquals(System.currentTimeMillis(), store.getLastTaskKillTime(), 5000);

        Dialog result = spinUntilResult();
        // Game and mail are killed but this app is not, so mail is the last package passed to the
        // shadow. The message, an icon from DialogIcons.ICONS and a single ad view are checked
        // next.
        assertEquals("com.example.mail", shadowOf(activityManager).getBackgroundPackage());
        assertEquals(activity.getString(R.string.task_kill_end_for_m),
                ((TextView) result.findViewById(R.id.TextMessage)).getText().toString());
        int icon = shadowOf(((ImageView) result.findViewById(R.id.ImageIcon)).getDrawable()).getCreatedFromResId();
        assertTrue(Arrays.stream(DialogIcons.ICONS).anyMatch(id -> id == icon));
        assertEquals(1, ((LinearLayout) result.findViewById(R.id.ad_container)).getChildCount());
        // The recommendation text is only expected after a second drain of the worker.
        TestSupport.drainWorker();
        assertFalse(((TextView) result.findViewById(R.id.TextRecommend)).getText().toString().isEmpty());

        result.findViewById(R.id.ButtonClose).performClick();
        assertFalse(result.isShowing());
    }

    @Test
    public void recentKillShowsAlreadyKilledAndKillsNothing() throws Exception {
        runningApps();
        // A kill stamped now, with the previous one five minutes earlier, hides the badge at
        // launch and makes the click report an earlier kill.
        store.setLastTaskKillTime(System.currentTimeMillis());
        store.setLastLastTaskKilledTime(System.currentTimeMillis() - 5 * 60 * 1000);
        WallpaperMainActivity activity = Robolectric.setupActivity(WallpaperMainActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.ImageBadgeTaskkill).getVisibility());

        activity.findViewById(R.id.LayoutTaskkill).performClick();
        Dialog result = spinUntilResult();
        assertEquals(activity.getString(R.string.aleady_task_killed),
                ((TextView) result.findViewById(R.id.TextMessage)).getText().toString());
        // Null means no package was killed at all.
        assertNull(shadowOf(activityManager).getBackgroundPackage());
    }

    @Test
    public void onlyLauncherAppsAloneInTheirOwnProcessAreKillable() {
        runningApps();
        List<String> killable = new ArrayList<>();
        // Collects the process names ProcessKiller deems killable, in the order it returns them.
        for (ActivityManager.RunningAppProcessInfo info : ProcessKiller.getRunningAppsToKill(context, activityManager)) {
            killable.add(info.processName);
        }
        assertEquals(Arrays.asList("com.example.game", "com.example.mail", context.getPackageName()), killable);

        // Skipping this app's own package leaves 2 of the 3 killable processes. An empty skip list
        // kills all 3 and ends with this app's package.
        assertEquals(2, ProcessKiller.killBackgroundProcesses(context,
                Collections.singletonList(context.getPackageName())));
        assertEquals(3, ProcessKiller.killBackgroundProcesses(context, new ArrayList<String>()));
        assertEquals(context.getPackageName(), shadowOf(activityManager).getBackgroundPackage());
    }
}
