/*
 * Shows a remote comic page in a WebView, after refreshing an ad through NormalAdManager. The
 * WebView has JavaScript and file access turned off and its user agent tagged with the app's
 * package name. A wait message appears one second after creation. onDestroy stops, clears and
 * destroys the same WebView.
 */
package org.garvivo.android.ramenwallpaper.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.ads.NormalAdManager;

public class WallpaperComicActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic);

        new NormalAdManager(this).refresh();

        WebView webView = (WebView) findViewById(R.id.WebComic);
        WebSettings settings = webView.getSettings();

        // Zoom settings are applied only below API 14; newer releases keep the WebView's own zoom
        // defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
        }

        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);

        String userAgent = settings.getUserAgentString();
        // Appends the package name in brackets, so a default agent A becomes "A [<package name>]".
        settings.setUserAgentString(userAgent + " [" + getPackageName() + "]");

        webView.loadUrl("http://studio.example/lite/comic/comic.php");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),
                        "しばらくお待ちください", Toast.LENGTH_LONG).show();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Looked up again by id because the WebView is not kept in a field; the null check covers
        // a layout without that view.
        WebView webView = (WebView) findViewById(R.id.WebComic);
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
