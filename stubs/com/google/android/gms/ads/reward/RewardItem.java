// Stand-in for Google Mobile Ads' RewardItem: what a watched video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
