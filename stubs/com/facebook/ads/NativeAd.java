// Stand-in for Facebook Audience Network's NativeAd: only what the app's code compiles against.
// No native ad is ever delivered here.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

public class NativeAd {

    public static class Image {
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdTitle() {
        return "";
    }

    public String getAdBody() {
        return "";
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return "";
    }

    public void registerViewForInteraction(View view) {
    }
}
