// Stand-in for ADG's listener.
package com.socdm.d.adgeneration;

public abstract class ADGListener {

    public abstract void onReceiveAd();

    public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode);

    public void onReceiveAd(Object mediationNativeAd) {
    }
}
