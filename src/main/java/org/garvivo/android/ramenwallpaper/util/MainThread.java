/*
 * Gives static helpers to run work on the UI thread or on one shared background thread. A
 * condition is checked on the background thread and, when it holds, its completion runs on the
 * main thread; delayed callbacks always run on the main thread.
 */
package org.garvivo.android.ramenwallpaper.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class MainThread {

    public interface Callback {
        public void perform();
    }

    public interface Conditional {

        public boolean isReady();
        public void onReady();
    }

    /**
     * Started once in the static block when the class loads; its looper runs queued tasks one at a
     * time, in the order they were posted.
     */
    private static final HandlerThread workerThread = new HandlerThread("PesoWorkerThread");

    private static final Handler workerHandler;
    private static final Handler mainHandler;

    static {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }


    public static void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void runWhenReady(final Conditional conditional) {

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked only once; if it is not ready, onReady never runs and nothing retries.
                if (conditional.isReady()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            conditional.onReady();
                        }
                    });
                }
            }
        });
    }

    public static void postDelayed(final Callback callback, long delayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.perform();
            }
        }, delayMillis);
    }

}
