/*
 * Takes the referrer extra from an incoming broadcast, URL-encodes it as UTF-8, then saves it in
 * PreferenceStore and sends it to Analytics both as a background event and as a user property.
 */
package org.garvivo.android.ramenwallpaper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.util.Analytics;

public class InstallReferrerReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) return;
        Bundle extras = intent.getExtras();

        // Stays empty when the intent has no extras, so the check below skips both storing and
        // logging.
        String referrer = "";

        if (extras != null) {
            String raw = extras.getString("referrer", "");
            try {
                raw = URLEncoder.encode(raw, "UTF-8");
                referrer = raw;
            } catch (UnsupportedEncodingException e) {
                // An encoding failure still yields a non-empty marker, so it is stored and logged
                // like a real value.
                referrer = "urlencode_error";
            }
        }

        if (!TextUtils.isEmpty(referrer)) {
            PreferenceStore.getInstance().setInstallReferrer(referrer);

            Analytics.getInstance().logBackground("install_referrer", referrer);
            Analytics.getInstance().setUserProperty("install_referrer", referrer);
        }


    }
}
