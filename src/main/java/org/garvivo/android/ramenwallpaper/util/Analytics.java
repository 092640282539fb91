/*
 * Holds one shared analytics logger that sends click, view and background events, each as a
 * one-entry bundle, to Firebase Analytics. init must run first, since it creates the Firebase
 * client the other methods use and records the stored install referrer as a user property.
 */
package org.garvivo.android.ramenwallpaper.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.garvivo.android.ramenwallpaper.PreferenceStore;

public class Analytics {

    private static Analytics instance = new Analytics();
    /**
     * Stays null until init runs, so logging or setting a property before then throws a
     * NullPointerException.
     */
    private FirebaseAnalytics firebaseAnalytics;

    protected Analytics() {
    }

    public static synchronized Analytics getInstance() {
        return instance;
    }

    private void logEvent(String eventName, Bundle bundle) {
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        setUserProperty("install_referrer", PreferenceStore.getInstance().getInstallReferrer());
    }

    /**
     * For example logBackground("a", "b") sends the event background with the bundle {a: b}.
     */
    public void logBackground(String key, String value) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString(key, value);
        logEvent("background", eventBundle);
    }

    public void logClick(String key, String value) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString(key, value);
        logEvent("click", eventBundle);
    }

    public void logView(String key, String value) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString(key, value);
        logEvent("view", eventBundle);
    }

    public void setUserProperty(String propertyName, String value) {
        firebaseAnalytics.setUserProperty(propertyName, value);
    }

}
