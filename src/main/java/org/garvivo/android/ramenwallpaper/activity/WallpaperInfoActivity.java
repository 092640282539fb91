/*
 * Builds a menu screen with three kinds of controls. Its rows start inherited actions, open the
 * comic screen, ask the store for a review, or offer three other apps, and its three toggles write
 * the sound, vibration and double-tap settings straight to PreferenceStore. Every row click goes
 * through onClick, which calls the inherited feedback before the row's action. App rows pass a
 * package id to showInstallDialog, which opens the store only after the user confirms. The comic
 * badge shows only when the launching intent carries extra_comic_badge as true.
 */
package org.garvivo.android.ramenwallpaper.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.util.GarvivoDialog;
import org.garvivo.android.ramenwallpaper.util.Analytics;
import org.garvivo.android.ramenwallpaper.util.AppUtils;

public class WallpaperInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The dialog is not cancelable, so only its two buttons close it. No just cancels; Yes opens
     * the store for pname with a referrer, logs the click and closes. Example: pname P and
     * referrer R give "P&referrer=wallpaper_R".
     */
    private void showInstallDialog(final String pname) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_install_app_agree, null);
        final GarvivoDialog dialog = new GarvivoDialog(this);
        dialog.replaceContent(view);
        dialog.setCancelable(false);
        dialog.show();

        view.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        view.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openMarket(WallpaperInfoActivity.this,
                        pname + "&referrer=wallpaper_" + AppUtils.getReferrer(getApplicationContext()));
                Analytics.getInstance().logClick("native_wallpaper", "google_play");
                dialog.cancel();
            }
        });
    }

    private void setupViews() {
        setContentView(R.layout.activity_info);

        Intent intent = getIntent();
        // A missing intent or a missing extra both leave the badge hidden.
        final boolean showBadge = (intent != null) ? intent.getBooleanExtra("extra_comic_badge" , false) : false;
        findViewById(R.id.ImageBadgeComic).setVisibility(
                showBadge ? View.VISIBLE : View.GONE
        );

        findViewById(R.id.LayoutSetupWallpaper).setOnClickListener(this);
        findViewById(R.id.LayoutApp01).setOnClickListener(this);
        findViewById(R.id.LayoutApp02).setOnClickListener(this);
        findViewById(R.id.LayoutApp03).setOnClickListener(this);
        findViewById(R.id.LayoutComic).setOnClickListener(this);
        findViewById(R.id.LayoutReview).setOnClickListener(this);

        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.ToggleSound);
        // Each toggle is set from the stored value before its listener is attached, so this
        // initial setChecked does not write the setting back.
        toggleButton.setChecked(PreferenceStore.getInstance().isSoundEnable());
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setSoundEnable(isChecked);
            }
        });

        toggleButton = (ToggleButton) findViewById(R.id.ToggleVibration);
        toggleButton.setChecked(PreferenceStore.getInstance().isVibration());
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setVibration(isChecked);
            }
        });

        toggleButton = (ToggleButton) findViewById(R.id.ToggleDoubleTap);
        toggleButton.setChecked(PreferenceStore.getInstance().isDoubleTapEnable());
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setDoubleTapEnable(isChecked);
            }
        });
    }

    /**
     * Each install helper only fixes the package id passed to the shared confirmation dialog.
     */
    private void installCatlineStamp() {
        showInstallDialog("org.garvivo.android.catlinestamp");
    }

    private void installCatBattery() {
        showInstallDialog("org.garvivo.android.catbattery");
    }

    private void installCatPhotoMemo() {
        showInstallDialog("org.garvivo.android.catphotomemo");
    }

    /**
     * Hides the badge only in this screen's views; nothing here stores that it was seen, so a new
     * launch follows the intent extra again.
     */
    private void openComic() {

        ImageView badge = (ImageView) findViewById(R.id.ImageBadgeComic);
        if (badge.getVisibility() == View.VISIBLE) {
            badge.setVisibility(View.GONE);
        }

        Intent intent = new Intent(getApplicationContext(), WallpaperComicActivity.class);
        startActivity(intent);
    }

    private void openReview() {

        try {
            final String pname = getApplicationContext().getPackageName();
            // Points the store at this app's own package. If no installed app handles the market:
            // URI, ActivityNotFoundException is caught and the tap does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Do nothing.
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id, and a click from any id not listed is ignored. Each branch calls
        // feedback first, then its action.
        int id = v.getId();
        if (id == R.id.LayoutSetupWallpaper) {
            feedback();
            setWallpaper();
        } else if (id == R.id.LayoutApp01) {
            feedback();
            installCatlineStamp();
        } else if (id == R.id.LayoutApp02) {
            feedback();
            installCatBattery();
        } else if (id == R.id.LayoutApp03) {
            feedback();
            installCatPhotoMemo();
        } else if (id == R.id.LayoutComic) {
            feedback();
            openComic();
        } else if (id == R.id.LayoutReview) {
            feedback();
            openReview();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews sets the layout itself, so it must run before any findViewById in this class.
        setupViews();
    }

}
