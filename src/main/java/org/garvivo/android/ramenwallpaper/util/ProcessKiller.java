/*
 * Ends other apps' background processes to free resources, sparing a caller-supplied whitelist.
 * killBackgroundProcesses asks getRunningAppsToKill for candidates; that method gathers launcher
 * activities by process name and passes each running process through isKillable. isKillable
 * rejects protected names, multi-package processes, processes whose name differs from their
 * package, and anything without launcher info or flagged system or persistent. The remaining
 * processes are restarted by package name and counted.
 */
package org.garvivo.android.ramenwallpaper.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProcessKiller {

    /**
     * Matched case-insensitively against the whole process name in isProtected.
     */
    private static final String[] protectedProcesses = { "system", "com.android.phone", "android.process.acore",
            "android.process.media", "com.android.bluetooth", "com.android.smspush" };

    /**
     * Returns how many restart requests were issued, not how many processes actually stopped; a
     * process named in whiteList is skipped and not counted.
     */
    public static int killBackgroundProcesses(Context context, List<String> whiteList) {
        ActivityManager aManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = getRunningAppsToKill(context, aManager);

        int count = 0;

        for (ActivityManager.RunningAppProcessInfo rapi : apps) {
            if (whiteList.contains(rapi.processName)) {
                continue;
            }

            // isKillable has already made sure the process name equals its only package, so the
            // process name serves as the package name here.
            aManager.restartPackage(rapi.processName);
            count++;
        }

        return count;
    }


    /**
     * Maps each launcher activity's process name to its resolve info. Entries lacking activity or
     * package data are dropped, and when several activities share a process, the last one returned
     * wins.
     */
    public static HashMap<String, ResolveInfo> getLauncherApps(Context context) {
        HashMap<String, ResolveInfo> laucherApps = new HashMap<String, ResolveInfo>();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);

        int N = apps.size();
        for (int i = 0; i < N; i++) {
            ResolveInfo info = apps.get(i);
            if (info == null || info.activityInfo == null || info.activityInfo.packageName == null) {
                continue;
            }

            laucherApps.put(info.activityInfo.processName, info);
        }

        return laucherApps;
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppsToKill(Context context, ActivityManager aManager) {

        List<ActivityManager.RunningAppProcessInfo> runningApps = aManager.getRunningAppProcesses();

        int runningAppsCount = runningApps.size();
        HashMap<String, ResolveInfo> laucherApps = getLauncherApps(context);

        List<ActivityManager.RunningAppProcessInfo> killableApps = new ArrayList<ActivityManager.RunningAppProcessInfo>();

        for (int i = 0; i < runningAppsCount; i++) {
            ActivityManager.RunningAppProcessInfo rapi = runningApps.get(i);
            if (isKillable(rapi, laucherApps)) {
                killableApps.add(rapi);
            }
        }

        return killableApps;
    }


    public static boolean isSystemFlag(int flags) {
        return (flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
    }

    public static boolean isPersistentFlag(int flags) {
        return (flags & ApplicationInfo.FLAG_PERSISTENT) == ApplicationInfo.FLAG_PERSISTENT;
    }


    public static boolean isSystemOrPersistent(ActivityManager.RunningAppProcessInfo rapi, HashMap<String, ResolveInfo> laucherApps) {
        ResolveInfo launcherInfo = laucherApps.get(rapi.processName);
        // A process with no launcher entry counts as system, so only apps that appear in the
        // launcher can be killed.
        if (launcherInfo == null || launcherInfo.activityInfo == null) {
            return true;
        }

        if(launcherInfo.activityInfo.applicationInfo == null) {
            return true;
        }
        ApplicationInfo ai = launcherInfo.activityInfo.applicationInfo;
        if (isSystemFlag(ai.flags)) {
            return true;
        }

        if (isPersistentFlag(ai.flags)) {
            return true;
        }

        return false;
    }


    public static boolean isProtected(ActivityManager.RunningAppProcessInfo rapi) {
        String processName = rapi.processName;
        if (processName == null) {
            return false;
        }
        // Any process whose name has this input method prefix is spared, so the keyboard keeps
        // running.
        if (processName.startsWith("com.android.inputmethod")) {
            return true;
        }
        for (String process : protectedProcesses) {
            if (process.equalsIgnoreCase(processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKillable(ActivityManager.RunningAppProcessInfo ai, HashMap<String, ResolveInfo> laucherApps) {
        if (isProtected(ai)) {
            return false;
        }
        // For example, a process named com.foo with pkgList [com.foo] passes these two checks,
        // while one hosting two packages, or one named com.foo:remote, is rejected.
        if (ai.pkgList == null || ai.pkgList.length != 1) {
            return false;
        }
        if (!ai.processName.equals(ai.pkgList[0])) {
            return false;
        }
        if (isSystemOrPersistent(ai, laucherApps)) {
            return false;
        }
        return true;
    }


}
