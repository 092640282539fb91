/*
 * Holds one process-wide rewarded-video ad and a reward flag. init must run first to create the
 * ad; until then setListener, loadAd and show do nothing. show plays an ad only once it has
 * finished loading. The rewarded flag changes only through setRewarded and clearRewarded, never
 * through any ad event handled here.
 */
package org.garvivo.android.ramenwallpaper.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardedVideoAdManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static RewardedVideoAdManager instance = new RewardedVideoAdManager();

    private RewardedVideoAd rewardedAd;
    private boolean rewarded = false;

    protected RewardedVideoAdManager(){
    }

    public static synchronized RewardedVideoAdManager getInstance(){
        return instance;
    }

    public void init(Context ctx) {
        MobileAds.initialize(ctx, "ca-app-pub-0000000000000000~0000000000");
        rewardedAd = MobileAds.getRewardedVideoAdInstance(ctx);
    }

    public void setListener(RewardedVideoAdListener listener) {
        if(rewardedAd != null){
            rewardedAd.setRewardedVideoAdListener(listener);
        }
    }

    public void loadAd() {
        if(rewardedAd != null){
            rewardedAd.loadAd("ca-app-pub-0000000000000000/0000000003",
                    new AdRequest.Builder().build());
        }
    }

    public void show() {
        if(rewardedAd != null && rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public void setRewarded() {
        rewarded = true;
    }

    public void clearRewarded() {
        rewarded = false;
    }
}
