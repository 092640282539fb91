/*
 * Runs one draw: an animation plays, and when it finishes WallpaperSelector.pickNext decides the
 * outcome. A hit shows the picked wallpaper's image and sets the wallpaper badge flag in
 * PreferenceStore. A miss shows a message and hides the image. Both outcomes hide the animation
 * layout and reveal the same result layout, and sounds play only while the sound preference is on.
 */
package org.garvivo.android.ramenwallpaper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.WallpaperSelector;
import org.garvivo.android.ramenwallpaper.ads.RectangleAdManager;
import org.garvivo.android.ramenwallpaper.util.SoundPlayer;
import org.garvivo.android.ramenwallpaper.view.GachaAnimImageView;

public class WallpaperGachaActivity extends Activity {

    private void setupAd() {

        LinearLayout ad = (LinearLayout) findViewById(R.id.ad_container);
        RectangleAdManager mgr = new RectangleAdManager(this);
        mgr.refresh();
        mgr.attachAd(ad);
    }

    /**
     * Reads column 0 of the wallpaperResources row at pick.index, the same column the wallpaper
     * chooser shows as its main image.
     */
    private void showResult(WallpaperSelector.Pick pick) {
        View gacha = findViewById(R.id.LayoutGacha);
        gacha.setVisibility(View.GONE);

        View result = findViewById(R.id.LayoutGachaEnd);
        result.setVisibility(View.VISIBLE);

        TextView msgView = (TextView) findViewById(R.id.TextMsg);
        msgView.setText(R.string.dialog_gacha_hit);

        ImageView imgView = (ImageView) findViewById(R.id.ImageGetStamp);
        int iconId = WallpaperSelector.wallpaperResources[pick.index][0];
        imgView.setImageResource(iconId);
    }

    private void setupGacha() {
        setContentView(R.layout.activity_gacha);

        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final boolean isSoundEnable = PreferenceStore.getInstance().isSoundEnable();
        if (isSoundEnable) {
            SoundPlayer.getInstance().playStart();
        }

        final GachaAnimImageView animView = (GachaAnimImageView) findViewById(R.id.GachaAnimView);
        animView.setOnListener(new GachaAnimImageView.AnimationListener() {
            @Override
            public void onFinished() {

                // The preference is read again at finish rather than reusing isSoundEnable, so the
                // result sounds follow the setting at that moment.
                final boolean soundEnabled = PreferenceStore.getInstance().isSoundEnable();
                if (soundEnabled) {
                    SoundPlayer.getInstance().restartStart(getApplicationContext());
                }

                final WallpaperSelector selector = WallpaperSelector.getInstance();
                WallpaperSelector.Pick pick = selector.pickNext();

                // Only a pick with selected set counts as a hit, and only then is pick.index used.
                if (pick.selected) {

                    if (soundEnabled) {
                        SoundPlayer.getInstance().playGachaSequence(getApplicationContext());
                    }

                    showResult(pick);

                    // Set only on a hit; a miss leaves the flag as it was.
                    PreferenceStore.getInstance().setWallpaperBadge(true);

                } else {

                    if (soundEnabled) {
                        SoundPlayer.getInstance().playLose(getApplicationContext());
                    }

                    showMiss();
                }
            }
        });
        // Started after the listener is attached, so onFinished is in place before the animation
        // can end.
        animView.startAnimation();
    }

    private void showMiss() {
        View gacha = findViewById(R.id.LayoutGacha);
        gacha.setVisibility(View.GONE);

        View result = findViewById(R.id.LayoutGachaEnd);
        result.setVisibility(View.VISIBLE);

        TextView msgView = (TextView) findViewById(R.id.TextMsg);
        msgView.setText(R.string.gacha_miss);

        ImageView imgView = (ImageView) findViewById(R.id.ImageGetStamp);
        // Hidden on a miss, while showResult only sets the image; since both paths share the
        // result layout, each must set every view it relies on.
        imgView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setupGacha sets the content view, so it has to run before setupAd looks up the ad
        // container in that layout.
        setupGacha();

        setupAd();

        super.onCreate(savedInstanceState);
    }
}
