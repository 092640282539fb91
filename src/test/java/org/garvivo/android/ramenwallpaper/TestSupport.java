package org.garvivo.android.ramenwallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.garvivo.android.ramenwallpaper.util.MainThread;

/**
 * Keeps the config servers out of tests and waits for MainThread's worker.
 */
public final class TestSupport {

    /**
     * Marks every config as just fetched, so the ad managers use their cached preferences.
     */
    public static void cachedConfigs() {
        long now = System.currentTimeMillis();
        PreferenceStore store = PreferenceStore.getInstance();
        store.putLongPref("pref_normal_lasttime", now);
        store.putLongPref("pref_rectangle_lasttime", now);
        store.putLongPref("pref_key_last_interstitial_time", now);
    }

    /**
     * Waits until the worker has run everything posted so far, then runs the main looper.
     */
    public static void drainWorker() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        MainThread.runWhenReady(new MainThread.Conditional() {
            @Override
            public boolean isReady() {
                done.countDown();
                return false;
            }

            @Override
            public void onReady() {
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
