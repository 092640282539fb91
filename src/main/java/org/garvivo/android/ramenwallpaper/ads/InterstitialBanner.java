/*
 * Fills a promotional image and a link-styled text from a five-field comma-separated setting
 * fetched over HTTPS and kept in PreferenceStore. show hands loadSettings to
 * MainThread.runWhenReady as the ready check, then fills the views in onReady from the config and
 * bannerImage fields that loadSettings set. Field 0 picks the click action, fields 1 and 2 hold
 * the Japanese and the other-language text, field 3 holds the target and field 4 holds the image
 * URL. Images are cached by file name under the app's files directory.
 */
package org.garvivo.android.ramenwallpaper.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.util.AppUtils;
import org.garvivo.android.ramenwallpaper.util.MainThread;

public class InterstitialBanner {

    /**
     * Holds the five fields after loadSettings, parsed from the stored text or the built-in
     * default; it is null until then.
     */
    private String[] config = null;
    /**
     * Comes from the cache or a fresh download; it stays null when neither gives a bitmap, and
     * show then uses the default icon.
     */
    private Bitmap bannerImage = null;

    /**
     * Downloads and decodes an image, then writes it as PNG to the cache path so a later isCached
     * finds it. Every failure is swallowed: a failed download returns null and writes nothing, and
     * a failed write still returns the bitmap.
     */
    private static Bitmap downloadBitmap(Context context, String imgUrl, String imgFilename) {

        URL url = null;
        HttpURLConnection con = null;
        InputStream is = null;
        Bitmap b = null;

        try {
            url = new URL(imgUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);
            con.connect();
            is = con.getInputStream();
            b = BitmapFactory.decodeStream(is);

        } catch (Exception e) {

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

        if (b != null) {
            File file = new File(getImagePath(context, imgFilename));
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        return b;
    }

    /**
     * Returns the response body with surrounding whitespace trimmed, or null when connecting or
     * reading fails.
     */
    private static String fetchSettings() {
        HttpURLConnection con;

        try {
            URL url = new URL("https://studio.example/lite/battery_popup/setting.txt");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);
            con.connect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            InputStream is = con.getInputStream();
            return readStream(is).trim();
        } catch (IllegalStateException | IOException e) {
            return null;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Appends a newline after each line, which fetchSettings then trims; it uses the platform
     * default charset.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line + "\n");
        }
        rd.close();
        return sb.toString();
    }

    /**
     * Also creates the cache directory when it is missing, which downloadBitmap relies on when it
     * writes a file after this check fails.
     */
    private static boolean isCached(Context context, String filename) {

        final String imgDirStr = getInterstitialDir(context);
        File dir = new File(imgDirStr);
        if (!dir.isDirectory()) {
            dir.mkdir();
        }
        File file = new File(getImagePath(context, filename));
        if (file.exists()) {
            return true;
        }
        return false;
    }

    private static String getInterstitialDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + "interstitial";
    }

    private static String getImagePath(Context context, String filename) {
        return getInterstitialDir(context) + "/" + filename;
    }

    private static Bitmap loadCachedBitmap(Context context, String filename) {

        File file = new File(getImagePath(context, filename));
        FileInputStream is = null;
        Bitmap ret = null;
        try {
            is = new FileInputStream(file);
            ret = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            // Do nothing.
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        return ret;
    }

    public void show(final Activity activity, final ImageView imageView, final TextView textView) {

        // isReady does the loading and always answers true, and onReady then reads config and
        // bannerImage, so loadSettings must finish before those fields are used.
        MainThread.runWhenReady(new MainThread.Conditional() {
            @Override
            public boolean isReady() {

                // バックグラウンド処理を入れる
                loadSettings(activity.getApplicationContext());

                return true;
            }

            @Override
            public void onReady() {

                // 画面に表示したい処理を入れる

                if (bannerImage == null) {
                    imageView.setImageResource(R.drawable.img_icon_charging_default);
                } else {
                    imageView.setImageBitmap(bannerImage);
                }

                // set message text
                String msg;
                if (AppUtils.isJapanese()) {
                    msg = config[1];
                } else {
                    msg = config[2];
                }
                textView.setText(Html.fromHtml("<u>" + msg + "</u>"));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Field 0 chooses the action and field 3 is its target; any other value in
                        // field 0 makes the tap do nothing.
                        if (TextUtils.equals(config[0], "app")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + config[3] + "&referrer=batterycharge"));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                // Do nothing.
                            }
                        } else if (TextUtils.equals(config[0], "url")) {
                            AppUtils.openUrl(activity.getApplicationContext(), config[3]);
                        } else if (TextUtils.equals(config[0], "line")) {
                            final String id = config[3];
                            // Tries the line: scheme shop link first; if starting it throws, the
                            // matching web page is opened instead.
                            try {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse("line://shop/detail/" + id));
                                activity.startActivity(i);
                            } catch (Exception e) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse("http://line.me/S/sticker/" + id));
                                activity.startActivity(i);
                            }
                        }
                    }
                });
            }
        });
    }

    public void loadSettings(final Context context) {

        // A missing timestamp reads as 0, so the first call always fetches.
        long last = PreferenceStore.getInstance().getLongPref("pref_key_last_interstitial_time", 0L);
        long now = System.currentTimeMillis();

        // 43200 * 1000 is 43,200,000 ms, so after a fetch at time T the next fetch happens on the
        // first call at or after T + 43,200,000.
        if (now >= last + 43200 * 1000) { // 12時間ごとに設定を取得する
            String result = InterstitialBanner.fetchSettings();
            // Only a successful fetch updates the timestamp, so a failed one is retried on the
            // next call.
            if (result != null) {
                PreferenceStore.getInstance().putLongPref("pref_key_last_interstitial_time", now);
                PreferenceStore.getInstance().putStringPref("pref_key_interstitial_str", result);
            }
        }

        String settingsStr = PreferenceStore.getInstance().getStringPref("pref_key_interstitial_str", "");
        // Text that does not split into exactly five fields falls to the built-in default below.
        String[] interstitialSettings = TextUtils.split(settingsStr, ",");
        if (interstitialSettings != null && interstitialSettings.length == 5) {

            config = interstitialSettings;

            String filename = "";
            String urlStr = config[4];
            String[] ret = urlStr.split("/");
            if (ret != null) {
                // The cache name is the last path segment of the image URL, e.g.
                // ".../img/banner.png" gives "banner.png", so two URLs ending in the same name
                // share one file.
                filename = ret[ret.length - 1];
            } else {
                return;
            }

            if (isCached(context, filename)) {
                bannerImage = loadCachedBitmap(context, filename);
            } else {
                bannerImage = downloadBitmap(context, urlStr, filename);
            }

        } else {
            // Default entry: a url action with fixed texts and an empty image URL; bannerImage is
            // left as it was.
            config = new String[5];
            config[0] = "url";
            config[1] = "ぺそぎんFacebook";
            config[2] = "Pesoguin Facebook";
            config[3] = "http://www.facebook.com/pages/sample-page/100000000000000";
            config[4] = "";
        }
    }
}
