/*
 * Prepares a medium-rectangle ad from ADG or AdMob and later places it in a dialog or a caller's
 * container. refresh picks the SDK from locale-specific weights in PreferenceStore and creates the
 * view at once. When the weights are more than three hours old it also starts RectangleConfigTask,
 * which saves new weights and then loads again. Views are only built here; showDialog or attachAd
 * later adds whichever view sdkChoice names, so refresh must run first. The ADG listener retries
 * failed loads and renders mediated Facebook native ads into a custom layout.
 */
package org.garvivo.android.ramenwallpaper.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.utils.DisplayUtils;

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
import org.garvivo.android.ramenwallpaper.util.GarvivoDialog;
import org.garvivo.android.ramenwallpaper.util.Analytics;

public class RectangleAdManager {
    private Activity activity = null;
    private final int adgType = 1;
    private final int admobType = 2;
    /**
     * Records which SDK the last load used; showDialog and attachAd read it to choose between
     * adgView and admobView.
     */
    private int sdkChoice = adgType;
    /**
     * Each load replaces the chosen SDK's view. The other field keeps its older view, but it is
     * not attached while sdkChoice points elsewhere.
     */
    private ADG adgView = null;
    private AdView admobView = null;

    public RectangleAdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Missing or bad weight text becomes defaultValue instead of throwing.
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
     * r is uniform over 0..total−1, and ADG wins when r is below its weight. With "0" and "100", r
     * is 0..99 and r < 0 never holds, so AdMob is always chosen; two zero weights also give AdMob.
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

    /**
     * The task does not block; when it finishes it saves the new weights and triggers another
     * load.
     */
    private void fetchConfig() {
        final String RECTANGLE_CONFIG_URL = "https://config-host.example/lite/rectangle/general.txt";
        new RectangleConfigTask().execute(new String[] { RECTANGLE_CONFIG_URL });
    }

    private int pickSdk() {
        final String RECTANGLE_SDK_KEY = "pref_rectangle_sdk";
        // The order is ADG and AdMob for ja_JP, then ADG and AdMob for other locales; this default
        // means AdMob everywhere until a config has been fetched.
        final String DEFALUT_SDK_SETTING = "0,100,0,100";

        PreferenceStore ps = PreferenceStore.getInstance();
        final String rectangleSdkData = ps.getStringPref(RECTANGLE_SDK_KEY, DEFALUT_SDK_SETTING);

        final String[] VALID_DATA = TextUtils.split(rectangleSdkData, ",");
        boolean validCheck = (VALID_DATA != null)
                && (VALID_DATA.length == 4);
        // A saved string without exactly four comma fields falls back to the same AdMob-only draw.
        if (!validCheck) {
            return chooseSdk("0", "100");
        }

        // 日本向け
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            // Only an exact match with Locale.JAPAN (ja_JP) uses the first pair.
            return chooseSdk(VALID_DATA[0], VALID_DATA[1]);
        }
        // 海外向け
        else {
            return chooseSdk(VALID_DATA[2], VALID_DATA[3]);
        }
    }

    /**
     * Called from refresh, after a config fetch and when the dialog's close button is pressed, so
     * each showing can get a newly created view.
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
     * Admobを読み込みます。
     */
    private void loadAdmob() {
        // The view is created and requested here but is not attached to any layout until
        // showDialog or attachAd runs.
        admobView = new AdView(activity);
        admobView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        admobView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");

        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        admobView.loadAd(adRequest);
    }

    /**
     * ADGを読み込みます。
     */
    private void loadAdg() {
        adgView = new ADG(activity);
        adgView.setLocationId("YOUR_ADG_RECT_LOCATION_ID");
        adgView.setAdFrameSize(ADG.AdFrameSize.RECT);

        adgView.setAdListener(new ADGListener() {
            @Override
            public void onReceiveAd() {
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
                // NEED_CONNECTION and EXCEED_LIMIT end the attempt. Any other error restarts the
                // same view, and this repeats for as long as such errors keep coming.
                switch(errorCode) {
                    case NEED_CONNECTION:
                    case EXCEED_LIMIT:
                    {
                        break;
                    }
                    default: {
                        if (adgView != null) {
                            adgView.start();
                        }
                        break;
                    }
                }

            }

            @Override
            public void onReceiveAd(Object obj) {
                // Returns if adgView is null. Only Facebook NativeAd objects are rendered; any
                // other object is ignored.
                if (adgView == null) {
                    return;
                }
                if (obj instanceof NativeAd) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    LinearLayout mediationContainer = new LinearLayout(activity.getBaseContext());
                    // inflate with a non-null root attaches the layout to mediationContainer and
                    // returns that root, so the lookups below search inside the container that is
                    // later handed to ADG.
                    View layout = inflater.inflate(R.layout.rectangle_facebook_ad, mediationContainer);

                    NativeAd nativeAd = (NativeAd) obj;

                    // 画像・テキストなどの登録
                    ImageView coverImage = (ImageView) layout.findViewById(R.id.ad_cover_image);
                    ImageView icon = (ImageView) layout.findViewById(R.id.native_icon);
                    TextView title = (TextView) layout.findViewById(R.id.native_title);
                    TextView body = (TextView) layout.findViewById(R.id.native_ad_body);
                    TextView socialContext = (TextView) layout.findViewById(R.id.native_social_context);
                    Button cta = (Button) layout.findViewById(R.id.native_action_btn);
                    RelativeLayout choiceContainer = (RelativeLayout) layout.findViewById(R.id.native_ad_choice_container);

                    NativeAd.Image iconImage = nativeAd.getAdIcon();
                    NativeAd.downloadAndDisplayImage(iconImage, icon);

                    String titleStr = nativeAd.getAdTitle();
                    // Titles over 14 characters are cut to 14 plus "...", so a 20-character title
                    // shows its first 14. Bodies of 30 or more characters are cut to 30 plus
                    // "...".
                    title.setText((titleStr.length() > 14 ) ? titleStr.substring(0, 14) + "..." : titleStr);

                    String bodyStr = nativeAd.getAdBody();
                    body.setText((bodyStr.length() >= 30) ? bodyStr.substring(0,30) + "..." : bodyStr);

                    String socialContextStr = nativeAd.getAdSocialContext();
                    // A null social context is shown as empty text.
                    socialContext.setText((socialContextStr != null) ? socialContextStr : "");

                    cta.setText(nativeAd.getAdCallToAction());
                    cta.setVisibility(View.VISIBLE);

                    NativeAd.Image coverAdImage = nativeAd.getAdCoverImage();
                    // The cover image size comes from DisplayUtils.getPixels applied to 300 and
                    // 157 with the activity's resources.
                    coverImage.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.getPixels(activity.getResources(), 300),
                            DisplayUtils.getPixels(activity.getResources(), 157)));
                    NativeAd.downloadAndDisplayImage(coverAdImage, coverImage);

                    // AdChoiceの登録
                    AdChoicesView adChoicesView = new AdChoicesView(activity, nativeAd, true);
                    choiceContainer.addView(adChoicesView);

                    // 広告のクリック可能となるViewを登録
                    View adContainer = layout.findViewById(R.id.native_ad_container);
                    // Only native_ad_container and its children receive the ad's click handling.
                    nativeAd.registerViewForInteraction(adContainer);

                    // 親ビューにFacebookの広告を登録する
                    adgView.addMediationNativeAdView(mediationContainer);
                }
            }
        });

        // 自動更新を止めてから読み込む。
        adgView.stopAutomaticLoad();
        adgView.start();
    }

    /**
     * 広告情報を更新し、広告を読み込みます。
     */
    public void refresh() {
        // 3 × 60 × 60 × 1000 = 10,800,000 ms. abs also treats a saved time more than three hours
        // ahead as stale, and the initial 0 always does.
        final long UPDATE_TIME_THRESHOLD_MS = 3 * 60 * 60 * 1000; // 3時間
        long lastupdate = PreferenceStore.getInstance().getLongPref("pref_rectangle_lasttime", 0);
        long now = System.currentTimeMillis();
        long diff = Math.abs(now - lastupdate);
        if (diff > UPDATE_TIME_THRESHOLD_MS) {
            fetchConfig();
        }
        // Runs whether or not a fetch started. The fetch is asynchronous, so this load uses the
        // old weights and the task loads again with the new ones when it ends.
        loadSelectedAd();
    }

    @SuppressLint("InflateParams")
    public void showDialog(Activity activity, String title, int iconRes) {
        final GarvivoDialog dialog = new GarvivoDialog(activity);
        View contentView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_rectangle_ad_taskkill, null);
        dialog.replaceContent(contentView);
        dialog.setCancelable(false);

        ImageView icon = (ImageView) contentView.findViewById(R.id.ImageIcon);
        icon.setImageResource(iconRes);

        contentView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also starts the next load, so the next showDialog or attachAd gets a new
                // view rather than the one inside this dialog.
                dialog.cancel();
                loadSelectedAd();
            }
        });

        InterstitialBanner ib = new InterstitialBanner();
        ib.show(activity,
                (ImageView)contentView.findViewById(R.id.ImageAdIcon),
                (TextView)contentView.findViewById(R.id.TextRecommend));
        TextView textView = (TextView) contentView.findViewById(R.id.TextMessage);
        textView.setText(title);

        // A view can have only one parent, and Android's addView throws IllegalStateException if
        // the chosen view is already attached elsewhere. Each view therefore sits in one place
        // until a new load replaces it.
        LinearLayout adContainer = (LinearLayout) contentView.findViewById(R.id.ad_container);
        if (sdkChoice == adgType) {
            if (adgView != null) {
                adContainer.addView(adgView);
                // Logs which SDK's view was shown, and only when one was actually added.
                Analytics.getInstance().logView("rectangle_ad", "ADG");
            }
        } else if (sdkChoice == admobType) {
            if (admobView != null) {
                adContainer.addView(admobView);
                Analytics.getInstance().logView("rectangle_ad", "ADMOB");
            }
        }
        dialog.show();
    }

    /**
     * 読み込み済みの広告をコンテナに追加します。
     */
    public void attachAd(LinearLayout container) {
        // Does nothing when the chosen SDK has no view yet, e.g. before the first refresh.
        if (sdkChoice == adgType) {
            if (adgView == null) {
                return;
            }
            container.addView(adgView);
        } else if (sdkChoice == admobType) {
            if (admobView == null) {
                return;
            }
            container.addView(admobView);
        }
    }

    /**
     * Downloads the weights off the UI thread. On success it saves the trimmed body and the time
     * under the rectangle keys, and onPostExecute reloads the ad whether or not the download
     * worked.
     */
    public class RectangleConfigTask extends AsyncTask<String, Void, String> {
        /**
         * Joins lines with "\n"; trim later drops the last one.
         */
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
                // Opening failures return null without updating the timestamp, so the next refresh
                // fetches again.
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
                // HTTP error statuses make getInputStream throw IOException, which also leads to
                // null.
                InputStream is = http.getInputStream();
                String resultStr = readStream(is);
                resultStr = resultStr.trim();

                if (resultStr != null) {
                    // 問題がなければ更新する。
                    long now = new Date().getTime();
                    PreferenceStore.getInstance().putLongPref("pref_rectangle_lasttime", now);
                    PreferenceStore.getInstance().putStringPref("pref_rectangle_sdk", resultStr);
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
         * Ignores input; the weights are read back from PreferenceStore.
         */
        protected void onConfigLoaded(String input) {
            loadSelectedAd();
        }
    }
}
