/*
 * Draws a static image as a live wallpaper that pans horizontally with the home-screen offset.
 * Each engine snapshots the wallpaper index, brightness and filter type from PreferenceStore in
 * onCreate, builds the background in onSurfaceChanged by scaling the chosen resource to the
 * surface height and passing it through a colour matrix, and rebuilds it in onVisibilityChanged
 * only when those stored values have changed. Offset and visibility changes redraw the frame, and
 * a double tap opens WallpaperMainActivity when that is enabled in preferences. Tap timing lives
 * in a static field shared by all engines.
 */
package org.garvivo.android.ramenwallpaper.service;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.garvivo.android.ramenwallpaper.activity.WallpaperMainActivity;
import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.WallpaperSelector;

public class LiveWallpaperService extends WallpaperService {

    /**
     * Snapshot of the three stored values that decide how the background looks; compared field by
     * field to tell whether the bitmap must be rebuilt.
     */
    private static class WallpaperSettings {
        public int wallpaperIndex;
        /**
         * Holds store.getBrightness(); loadBackground subtracts 100 and uses the result as the
         * amount added to each colour channel in colour mode 0.
         */
        public int brightness;
        public int colorMode;

        public WallpaperSettings(int wallpaperIndex, int brightness, int colorMode) {
            this.wallpaperIndex = wallpaperIndex;
            this.brightness = brightness;
            this.colorMode = colorMode;
        }

        public boolean matches(WallpaperSettings other) {
            return this.wallpaperIndex == other.wallpaperIndex &&
                    this.brightness == other.brightness &&
                    this.colorMode == other.colorMode;
        }
    }


    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine {

        /**
         * How much wider the background is than the surface, in pixels; drawFrame shifts the
         * bitmap left by a fraction of it.
         */
        private int maxOffsetX = 0;
        private Bitmap background = null;
        private int offsetY = 0;
        private int surfaceWidth = 0;
        private int surfaceHeight = 0;
        /**
         * Horizontal scroll fraction from 0 to 1; 0.5 centres the image and is used in previews
         * and before the first offset arrives.
         */
        private float parallaxOffset = 0.5f;
        private Rect visibleRect = null;
        private WallpaperSettings settings = null;


        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(false);

            PreferenceStore store = PreferenceStore.getInstance();
            // Must be set before onSurfaceChanged, because loadBackground reads its index,
            // brightness and filter type.
            settings = new WallpaperSettings(store.getWallpaper(), store.getBrightness(), store.getFilterType());
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);


        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if(background != null) {
                background.recycle();
                background = null;
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceWidth = width;
            surfaceHeight = height;

            visibleRect = new Rect(0, 0, width, height);

            // The bitmap is rebuilt for each surface size; setting changes are handled in
            // onVisibilityChanged.
            if (background != null) {
                background.recycle();
            }
            background = loadBackground(LiveWallpaperService.this);
            // Centres the bitmap vertically; since it is already scaled to surfaceHeight, this
            // is close to zero.
            offsetY = (surfaceHeight - background.getHeight()) / 2;
            // Example: a 1600-pixel-wide scaled image on a 1080-pixel surface gives 520 pixels
            // of pan range.
            maxOffsetX = background.getWidth() - surfaceWidth;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {

            super.onOffsetsChanged(xOffset, yOffset,
                    xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);

            // The preview stays centred instead of following the launcher's page offset.
            parallaxOffset = isPreview() ? 0.5f : xOffset;

            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {

                PreferenceStore store = PreferenceStore.getInstance();

                WallpaperSettings newSettings = new WallpaperSettings(store.getWallpaper(), store.getBrightness(), store.getFilterType());

                // Settings are replaced before loadBackground because it reads them, and the old
                // bitmap is recycled first to free its memory before a new one is decoded.
                if (settings.matches(newSettings) == false) {
                    settings = newSettings;
                    background.recycle();
                    background = null;
                    background = loadBackground(LiveWallpaperService.this);
                    if (background != null) {
                        offsetY = (surfaceHeight - background.getHeight()) / 2;
                        maxOffsetX = background.getWidth() - surfaceWidth;
                    }

                }

                // Redraws every time the wallpaper becomes visible, even when nothing changed.
                drawFrame();
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z,
                              Bundle extras, boolean resultRequested) {

            // Every tap goes through isDoubleTap, so the first tap of a pair only records its
            // time.
            if (action.equals(WallpaperManager.COMMAND_TAP)) {
                if(isDoubleTap()) {
                    if(PreferenceStore.getInstance().isDoubleTapEnable()) {
                        Intent intent = new Intent(LiveWallpaperService.this, WallpaperMainActivity.class);
                        // NEW_TASK is needed because the activity is started from a service
                        // context rather than an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("action_double_tap");
                        startActivity(intent);
                    }
                }
            }
            // The base result is returned for every action, including handled taps.
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
            super.onDesiredSizeChanged(desiredWidth, desiredHeight);
        }

        private Bitmap loadBackground(Context context) {

            // Always uses column 0 of the selected wallpaperResources row.
            Bitmap b = BitmapFactory.decodeResource(context.getResources(),
                    WallpaperSelector.wallpaperResources[settings.wallpaperIndex][0]);

            // Example: a stored brightness of 130 gives an offset of 30, brightening each channel
            // by 30 in colour mode 0, while 100 leaves the colours unchanged.
            return createFilteredBitmap(b, surfaceHeight, settings.brightness - 100, settings.colorMode);
        }

        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;

            try {
                // lockCanvas can return null while the surface is not ready; then nothing is
                // drawn, but the finally block still runs.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    Paint p = new Paint();
                    // A nearly transparent black fill covers the whole surface before the bitmap
                    // is drawn.
                    p.setARGB(10, 0, 0, 0);
                    canvas.drawRect(visibleRect, p);

                    // In landscape the image is pinned to its centre instead of panning. Example:
                    // with maxOffsetX 520 and a portrait offset of 0.25 the bitmap is drawn at x =
                    // -130, while landscape always uses -260.
                    if (surfaceWidth > surfaceHeight) {
                        canvas.drawBitmap(background, -0.5f * maxOffsetX, offsetY, null);
                    } else {
                        canvas.drawBitmap(background, -parallaxOffset * maxOffsetX, offsetY, null);
                    }
                }
            } finally {
                // Only a canvas that was actually locked is unlocked and posted, so each
                // successful lockCanvas is paired with one post.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }

        }
    }

    /**
     * Static, so taps on any engine of this service share one timer.
     */
    private static long lastTapTime = 0;
    private static boolean isDoubleTap() {

        long now = System.currentTimeMillis();
        long diff = Math.abs(now - lastTapTime);
        // Two taps less than 200 ms apart count as a double tap; resetting to 0 makes a third
        // quick tap start a new pair instead of counting again.
        if(diff < 200) {
            lastTapTime = 0;
            return true;
        } else {
            lastTapTime = now;
            return false;
        }
    }

    /**
     * Consumes its input: both the passed bitmap and the intermediate scaled copy are recycled, so
     * callers must not use the original afterwards. Returns null for null input.
     */
    public static Bitmap createFilteredBitmap(Bitmap bitmap, int height, int brightnessOffset, int colorMode) {

        if(bitmap == null) return null;

        int width = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // scale so the bitmap matches the requested height
        float ratio = (float)height / bitmapHeight;
        // Scales uniformly by height / bitmapHeight, so width follows the aspect ratio. Example: a
        // 2000x1000 image for a 1920-high surface is scaled by 1.92 to 3840x1920.
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, bitmapHeight, matrix, false);
        // At scale 1 createBitmap may return the input itself; then it is recycled once, below.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        bitmap = scaled;


        // RGB_565 has no alpha channel, so the result is opaque.
        Bitmap filteredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(filteredBitmap);
        Paint paint = new Paint();

        ColorMatrix cm = new ColorMatrix();


        // Mode 0 adds brightnessOffset to red, green and blue; any mode outside 0 to 3 leaves cm as
        // the identity matrix, so the image is copied unfiltered.
        if (colorMode == 0) {
            cm.set(new float[] {
                    1F, 0,  0,  0, brightnessOffset,
                    0, 1F,  0,  0, brightnessOffset,
                    0,  0, 1F,  0, brightnessOffset,
                    0,  0,  0,  1, 0});
        } else if (colorMode == 1) {
            // セピア
            cm.set(new float[]{0.9f, 0, 0, 0, 0,
                    0, 0.7f, 0, 0, 0,
                    0, 0, 0.4f, 0, 0,
                    0, 0, 0, 1f, 0});
        } else if (colorMode == 2) {
            // モノクロ
            cm.set(new float[] {
                0.298912f, 0.586611f, 0.114478f, 0, 0,
                0.298912f, 0.586611f, 0.114478f, 0, 0,
                0.298912f, 0.586611f, 0.114478f, 0, 0,
                0, 0, 0, 1, 0
            });
        } else if (colorMode == 3) {
            // ネガポジ
            cm.set(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0});
        }


        // The filter is applied while drawing onto the new bitmap: mode 2 writes the same weighted
        // sum into all three channels to give grey, and mode 3 maps each channel value c to 255 -
        // c.
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        bitmap.recycle();

        return filteredBitmap;
    }


}
