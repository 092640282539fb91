package org.garvivo.android.ramenwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.garvivo.android.ramenwallpaper.activity.WallpaperMainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void useCachedConfigs() {
        TestSupport.cachedConfigs();
    }

    @Test
    public void launcherOpensMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WallpaperApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.garvivo.android.ramenwallpaper");
        assertEquals(WallpaperMainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(WallpaperMainActivity.class, launch).setup().get();

        ImageView main = activity.findViewById(R.id.ImageMain);
        assertEquals(R.drawable.livewall_001, shadowOf(main.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageStar4).getVisibility());
        assertEquals("Normal", ((TextView) activity.findViewById(R.id.TextPaint)).getText().toString());
    }
}
