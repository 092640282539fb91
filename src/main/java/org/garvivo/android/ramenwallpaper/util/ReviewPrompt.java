/*
 * Counts app launches in a stored preference and, once the count reaches ten, walks the user
 * through a chain of up to three review dialogs. The first dialog asks a yes or no question that
 * leads to the second dialog, which opens the store listing, or the third, which opens a feedback
 * page. The stored count doubles as state: -1 stops all future prompts, while 0 restarts the
 * countdown.
 */
package org.garvivo.android.ramenwallpaper.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;

public class ReviewPrompt {
    /**
     * Defaults to 5 when nothing is stored, so a fresh install needs fewer launches than after a
     * reset to 0.
     */
    private static int getReviewCount() {
        return PreferenceStore.getInstance().getIntPref("pref_key_new_review_count", 5);
    }
    /**
     * Trace from a fresh install: launches read 5, 6, 7, 8 and 9 and save 6 to 10, so the sixth
     * launch reads 10 and shows the first dialog. The count stays 10, showing the dialog on each
     * launch, until a button saves another value.
     */
    public static void trackLaunch(final Activity activity) {
        int count = getReviewCount();
        if (count == -1) {
            return;
        }
        if (count == 10) {
            showFirstDialog(activity);
        } else {
            saveReviewCount(++count);
        }
    }

    /**
     * Returns an empty string if the package lookup fails, so the feedback link still gets built.
     */
    private static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private static void saveReviewCount(final int count) {
        PreferenceStore.getInstance().putIntPref("pref_key_new_review_count", count);
    }

    /**
     * The InflateParams warning is suppressed because the layout is inflated with no parent view.
     */
    @SuppressLint("InflateParams")
    private static void showFirstDialog(final Activity activity) {
        final View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_review_first, null);
        final GarvivoDialog dialog = new GarvivoDialog(activity);
        dialog.replaceContent(contentView);
        // Not cancelable, so back or an outside tap cannot close it without a button deciding the
        // next count.
        dialog.setCancelable(false);

        contentView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Closing postpones rather than declines: from 0 it takes ten more launches to
                // reach 10 again.
                saveReviewCount(0);
            }
        });

        contentView.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showSecondDialog(activity);
            }
        });
        contentView.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showThirdDialog(activity);
            }
        });
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private static void showSecondDialog(final Activity activity) {
        final View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_review_second, null);
        final GarvivoDialog dialog = new GarvivoDialog(activity);
        dialog.replaceContent(contentView);
        dialog.setCancelable(false);

        contentView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                saveReviewCount(0);
            }
        });

        contentView.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Saved before the store opens so the prompt never returns, even if no app can
                // handle the market link and the exception is ignored.
                saveReviewCount(-1);

                try {
                    final String appPackageName = activity.getPackageName();
                    String url = "market://details?id=" + appPackageName;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // market: URIs are handled by an installed app store; without one the empty
                    // catch means nothing further happens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                }
            }
        });
        contentView.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                saveReviewCount(-1);
            }
        });
        dialog.show();

    }

    @SuppressLint("InflateParams")
    private static void showThirdDialog(final Activity activity) {
        final View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_review_third, null);
        final GarvivoDialog dialog = new GarvivoDialog(activity);
        dialog.replaceContent(contentView);
        dialog.setCancelable(false);

        contentView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Unlike the first dialog, closing here counts as a final answer and ends
                // prompting.
                saveReviewCount(-1);
            }
        });

        contentView.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                saveReviewCount(-1);

                final String appPackageName = activity.getPackageName();
                // The feedback link carries the language (ja when AppUtils.isJapanese returns
                // true, otherwise en), the package name and the version name as query parameters.
                String lang = "ja";
                if (!AppUtils.isJapanese()) {
                    lang = "en";
                }
                String url = "http://feedback.example/m/feedback.php?l=" + lang + "&pkg=" + appPackageName + "&v=" + getVersionName(activity.getApplicationContext());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
        contentView.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                saveReviewCount(-1);
            }
        });
        dialog.show();
    }
}
