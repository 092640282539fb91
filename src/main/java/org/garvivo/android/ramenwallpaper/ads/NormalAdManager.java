/*
 * Shows one banner ad in the activity's R.id.LayoutAd container and picks the ADG or AdMob SDK by
 * a weighted random draw. refresh is the entry point. When the saved config is more than three
 * hours old it runs ConfigFetchTask, which downloads a four-number weight list, saves it with a
 * timestamp in PreferenceStore and then loads an ad; otherwise it loads at once from the saved
 * weights. pickSdk reads the weights for the current locale, chooseSdk draws the SDK, and
 * loadSelectedAd builds the matching banner.
 */
package org.garvivo.android.ramenwallpaper.ads;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.socdm.d.adgeneration.ADG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;

public class NormalAdManager {

    private Activity activity = null;
    private int layoutId = -1;
    private final int adgType = 1;
    private final int admobType = 2;
    private int sdkChoice = adgType;

    public NormalAdManager(Activity activity) {
        this.activity = activity;
        this.layoutId = R.id.LayoutAd;
    }

    /**
     * Returns defaultValue for null, empty or non-numeric text instead of throwing, so a bad
     * weight counts as 0 and ad loading goes on.
     */
    private static int parseIntOrDefault(String str, int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(str);
        }
        catch(Exception e) {
            // nothing to do.
        }
        return result;
    }

    /**
     * r is uniform over 0..total−1, and ADG wins when r is below its weight. Example: "30" and
     * "70" give r in 0..99, and r of 0..29 (30%) picks ADG. With both weights 0 or unparsable, r
     * is 0, the test 0 < 0 fails and AdMob is chosen.
     */
    private int chooseSdk(String adgVolumeStr, String admobVolumeStr) {
        int adgVolume = parseIntOrDefault(adgVolumeStr, 0);
        int admobVolume = parseIntOrDefault(admobVolumeStr, 0);
        int r = (int)(Math.random() * (adgVolume + admobVolume));
        if (r < adgVolume) {
            return adgType;
        }
        else {
            return admobType;
        }
    }

    private int pickSdk() {
        final String NORMAL_SDK_KEY = "pref_normal_sdk";
        PreferenceStore ps = PreferenceStore.getInstance();
        final String normalSdkData = ps.getStringPref(NORMAL_SDK_KEY, "50,50,50,50");

        // The saved string is four comma-separated weights: ADG and AdMob for the Japan locale,
        // then ADG and AdMob for every other locale. Any other field count falls back to an even
        // 50/50 draw.
        final String[] VALID_DATA = TextUtils.split(normalSdkData, ",");
        boolean validCheck = (VALID_DATA != null)
                && (VALID_DATA.length == 4);
        if (!validCheck) {
            return chooseSdk("50", "50");
        }

        // 日本向け
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            // Only a default locale exactly equal to ja_JP takes the first pair; Japanese with
            // another country or none uses the second pair.
            return chooseSdk(VALID_DATA[0], VALID_DATA[1]);
        }
        // 海外向け
        else {
            return chooseSdk(VALID_DATA[2], VALID_DATA[3]);
        }
    }

    /**
     * The draw is redone on every call, so successive refreshes may use different SDKs.
     */
    private void loadSelectedAd() {
        sdkChoice = pickSdk();
        if (sdkChoice == adgType) {
            loadAdg();
        } else if (sdkChoice == admobType) {
            loadAdmob();
        }
    }

    /**
     * Downloads the weights off the UI thread. onPostExecute then loads an ad on the UI thread
     * whether the download worked or returned null, so a failed fetch still shows an ad from the
     * saved or default weights.
     */
    public class ConfigFetchTask extends AsyncTask<String, Void, String> {
        private String readStream(InputStream is) throws IOException {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuilder result = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null) {
                result.append(line + "\n");
            }
            bufferedReader.close();
            return result.toString();
        }

        @Override
        protected String doInBackground(String ... arg0) {
            HttpURLConnection http;
            try {
                String urlStr = arg0[0];
                URL url = new URL(urlStr);
                http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("GET");
                http.setDoInput(true);
                http.setDoOutput(false);
                http.connect();
            } catch (MalformedURLException e) {
                // Any failure while opening the connection ends with null and leaves the timestamp
                // unchanged, so the next refresh fetches again.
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
                // HTTP error statuses make getInputStream throw IOException, which is caught below
                // and also gives null without saving.
                InputStream is = http.getInputStream();
                String resultStr = readStream(is);
                resultStr = resultStr.trim();

                if (resultStr != null) {
                    // 問題がなければ更新する。
                    long now = new Date().getTime();
                    // The body is saved without checks; pickSdk applies the four-field test when
                    // it reads it back. The new time restarts the three-hour window.
                    PreferenceStore.getInstance().putLongPref("pref_normal_lasttime", now);
                    PreferenceStore.getInstance().putStringPref("pref_normal_sdk", resultStr);
                }
                return resultStr;
            } catch (IllegalStateException | IOException e) {
                return null;
            } finally {
                http.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String input) {
            onConfigLoaded(input);
        }

        /**
         * The downloaded text is ignored; loadSelectedAd reads the weights back from
         * PreferenceStore.
         */
        protected void onConfigLoaded(String input) {
            loadSelectedAd();
        }
    }

    /**
     * 広告情報を更新し、広告を読み込みます。
     */
    public void refresh() {
        final long UPDATE_TIME_THRESHOLD_MS = 3 * 60 * 60 * 1000; // 3時間
        long lastupdate = PreferenceStore.getInstance().getLongPref("pref_normal_lasttime", 0);
        long now = System.currentTimeMillis();
        // 3 × 60 × 60 × 1000 = 10,800,000 ms. abs makes a saved time more than three hours ahead
        // also count as stale, and the initial 0 always triggers a fetch.
        long diff = Math.abs(now - lastupdate);
        if (diff > UPDATE_TIME_THRESHOLD_MS) {
            final String NORMAL_CONFIG_URL = "https://config-host.example/lite/normal/general.txt";
            new ConfigFetchTask().execute(new String[] { NORMAL_CONFIG_URL });
        } else {
            loadSelectedAd();
        }
    }


    /**
     * ADGを読み込みます。
     */
    public void loadAdg() {
        // Builds a new ADG banner with the SP frame size, adds it to the LayoutAd container and
        // starts loading; that container must be a LinearLayout for the cast to work.
        final ADG adg = new ADG(activity);
        adg.setLocationId("YOUR_ADG_BANNER_LOCATION_ID");
        adg.setAdFrameSize(ADG.AdFrameSize.SP);
        ((LinearLayout)activity.findViewById(layoutId)).addView(adg);
        adg.start();
    }

    /**
     * Admobを読み込みます。
     */
    public void loadAdmob() {
        LinearLayout layout = (LinearLayout)activity.findViewById(layoutId);
        AdView adView = createAdmobAdView();
        layout.addView(adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
    }

    private AdView createAdmobAdView() {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        // Each override only calls the base AdListener method, so the listener adds no behaviour
        // of its own.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

        });
        return adView;
    }

}
