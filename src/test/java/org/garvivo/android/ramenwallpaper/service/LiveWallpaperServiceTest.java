/*
 * Checks LiveWallpaperService's image pipeline and its engine's input handling.
 * createFilteredBitmap runs on small solid bitmaps, where each colour mode gives a predictable
 * pixel. The engine test drives the create, surface-size and visibility callbacks, and reads the
 * private "background" field by reflection to see when the bitmap is rebuilt. Preference changes
 * between callbacks show that filter type and wallpaper choice feed into the next rebuild. A tap
 * test shows the engine opening the main screen on a second tap.
 */
package org.garvivo.android.ramenwallpaper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.activity.WallpaperMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

    private final PreferenceStore store = PreferenceStore.getInstance();

    /**
     * A 4x2 solid bitmap, so scaled output keeps a 2:1 shape.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Each channel may differ by up to 8 from the expected value, allowing for rounding in scaling
     * and filtering.
     */
    private static void assertRgb(int r, int g, int b, int pixel) {
        assertEquals(r, Color.red(pixel), 8);
        assertEquals(g, Color.green(pixel), 8);
        assertEquals(b, Color.blue(pixel), 8);
    }

    private static Bitmap background(WallpaperService.Engine engine) throws Exception {
        Field field = engine.getClass().getDeclaredField("background");
        field.setAccessible(true);
        return (Bitmap) field.get(engine);
    }

    @Test
    public void filteredBitmapIsScaledToHeightAndColouredByMode() {
        int color = Color.rgb(100, 150, 200);
        // Height 20 scales 4x2 to 40x20. The third argument, 30, adds 30 to each channel, so
        // 100,150,200 becomes 130,180,230.
        Bitmap offset = LiveWallpaperService.createFilteredBitmap(solid(color), 20, 30, 0);
        assertEquals(40, offset.getWidth());
        assertEquals(20, offset.getHeight());
        assertRgb(130, 180, 230, offset.getPixel(10, 10));
        assertRgb(90, 105, 80, LiveWallpaperService.createFilteredBitmap(solid(color), 20, 0, 1).getPixel(1, 1));
        // With no offset, mode 2 gives grey 141, matching 0.299*100+0.587*150+0.114*200=140.75.
        // Mode 3 inverts each channel (255-100=155 and so on), and an unknown mode such as 9
        // leaves the colour unchanged.
        assertRgb(141, 141, 141, LiveWallpaperService.createFilteredBitmap(solid(color), 20, 0, 2).getPixel(1, 1));
        assertRgb(155, 105, 55, LiveWallpaperService.createFilteredBitmap(solid(color), 20, 0, 3).getPixel(1, 1));
        assertRgb(100, 150, 200, LiveWallpaperService.createFilteredBitmap(solid(color), 20, 0, 9).getPixel(1, 1));
        // Null input gives null rather than an exception.
        assertNull(LiveWallpaperService.createFilteredBitmap(null, 20, 0, 0));
        // An immutable source that is already 2 pixels high still works, with no scaling needed.
        Bitmap sameHeight = LiveWallpaperService.createFilteredBitmap(solid(color).copy(Bitmap.Config.ARGB_8888, false), 2, 0, 9);
        assertRgb(100, 150, 200, sameHeight.getPixel(1, 1));
    }

    @Test
    public void engineBuildsBackgroundAndRebuildsWhenSettingsChange() throws Exception {
        WallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // On a 1080x1920 surface the background takes the surface height and a width of 1.5 times
        // that, 2880x1920.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);

        Bitmap first = background(engine);
        assertEquals(1920, first.getHeight());
        assertEquals(2880, first.getWidth());
        int firstPixel = first.getPixel(10, 10);

        // Becoming visible with unchanged settings keeps the same background.
        engine.onVisibilityChanged(true);
        assertEquals(first, background(engine));

        // Filter type 3 inverts each channel of the previous pixel, as mode 3 does above.
        store.setFilterType(3);
        engine.onVisibilityChanged(true);
        int nega = background(engine).getPixel(10, 10);
        assertRgb(255 - Color.red(firstPixel), 255 - Color.green(firstPixel), 255 - Color.blue(firstPixel), nega);

        // A different wallpaper changes the pixel, but the height still follows the surface.
        store.setWallpaper(20);
        engine.onVisibilityChanged(true);
        assertEquals(1920, background(engine).getHeight());
        int other = background(engine).getPixel(10, 10);
        assertEquals(false, nega == other);

        // Landscape 1920x1080 gives 1620x1080, again a width of 1.5 times the height.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1920, 1080);
        assertEquals(1080, background(engine).getHeight());
        assertEquals(1620, background(engine).getWidth());
    }

    @Test
    public void doubleTapOpensMainScreenOnlyWhenEnabled() {
        WallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();

        // The first tap starts nothing; the second, sent right after, starts the main screen with
        // action_double_tap.
        engine.onCommand(WallpaperManager.COMMAND_TAP, 0, 0, 0, null, false);
        assertNull(shadowOf(service).getNextStartedActivity());
        engine.onCommand(WallpaperManager.COMMAND_TAP, 0, 0, 0, null, false);
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertEquals("action_double_tap", intent.getAction());
        assertEquals(WallpaperMainActivity.class.getName(), intent.getComponent().getClassName());

        // With double tap disabled, the same two taps start nothing.
        store.setDoubleTapEnable(false);
        engine.onCommand(WallpaperManager.COMMAND_TAP, 0, 0, 0, null, false);
        engine.onCommand(WallpaperManager.COMMAND_TAP, 0, 0, 0, null, false);
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
