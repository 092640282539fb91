// Stand-in for the ADG ad view: a plain view group that reports a received ad to its listener when
// started. No ad is fetched or drawn.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {

    public enum AdFrameSize {
        SP,
        RECT
    }

    private ADGListener listener;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void stopAutomaticLoad() {
    }

    public void start() {
        if (listener != null) {
            listener.onReceiveAd();
        }
    }

    public void addMediationNativeAdView(View view) {
        addView(view);
    }
}
