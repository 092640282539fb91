/*
 * Drives the review prompt through WallpaperMainActivity under Robolectric, tracking it by the
 * launch counter in the shared PreferenceStore. Tests launch through launch() and answer through
 * tap(), which returns the newest dialog so that two answers can be chained. Each launch adds one
 * to the counter up to 10. A launch that finds 10 shows a non-cancelable prompt, and the answers
 * leave the counter at 0 to count again or at -1 to stop.
 */
package org.garvivo.android.ramenwallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.TestSupport;
import org.garvivo.android.ramenwallpaper.activity.WallpaperMainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    /**
     * Tests seed and read its pref_key_new_review_count counter to follow the prompt's progress.
     */
    private final PreferenceStore store = PreferenceStore.getInstance();

    @Before
    public void useCachedConfigs() {
        TestSupport.cachedConfigs();
    }

    /**
     * The first test expects 6 after one unseeded launch, so it relies on an unseeded counter
     * starting at this 5.
     */
    private int count() {
        return store.getIntPref("pref_key_new_review_count", 5);
    }

    /**
     * setupActivity runs create, start and resume, so any launch-time counting and any prompt are
     * done before it returns.
     */
    private static Activity launch() {
        return Robolectric.setupActivity(WallpaperMainActivity.class);
    }

    /**
     * If the click opens no follow-up, the newest dialog is still the one just closed, so callers
     * check isShowing on the result.
     */
    private static Dialog tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchesCountFromFiveToTenThenPromptShowsUntilAnswered() {
        for (int launch = 6; launch <= 10; launch++) {
            launch();
            assertEquals(launch, count());
            assertNull(ShadowDialog.getLatestDialog());
        }
        // The sixth launch finds 10 and prompts instead of counting to 11, and back or an outside
        // touch cannot cancel the dialog.
        launch();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertFalse(shadowOf(first).isCancelable());
        assertEquals(10, count());

        // Close resets the counter to 0. The next launch counts 1, and assertSame shows that it
        // opened no new dialog.
        tap(first, R.id.ButtonClose);
        assertEquals(0, count());
        launch();
        assertEquals(1, count());
        assertSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void yesThenYesOpensStoreAndEndsPrompting() {
        store.putIntPref("pref_key_new_review_count", 10);
        Activity activity = launch();
        Dialog second = tap(ShadowDialog.getLatestDialog(), R.id.ButtonYes);
        assertTrue(second.isShowing());
        tap(second, R.id.ButtonYes);
        assertEquals(-1, count());
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        Dialog last = ShadowDialog.getLatestDialog();
        launch();
        assertEquals(-1, count());
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noThenYesOpensFeedbackPage() {
        store.putIntPref("pref_key_new_review_count", 10);
        Activity activity = launch();
        Dialog third = tap(ShadowDialog.getLatestDialog(), R.id.ButtonNo);
        assertTrue(third.isShowing());
        tap(third, R.id.ButtonYes);
        assertEquals(-1, count());
        assertEquals("http://feedback.example/m/feedback.php?l=en&pkg=" + activity.getPackageName() + "&v=1.0",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void everyOtherAnswerEndsOrRestartsAsStored() {
        // Each row holds the first answer, the second answer and the expected counter. None of
        // these four starts an activity, unlike Yes then Yes and No then Yes above.
        int[][] paths = {
                {R.id.ButtonYes, R.id.ButtonNo, -1},
                {R.id.ButtonYes, R.id.ButtonClose, 0},
                {R.id.ButtonNo, R.id.ButtonNo, -1},
                {R.id.ButtonNo, R.id.ButtonClose, -1},
        };
        for (int[] path : paths) {
            // Each pass reseeds the counter, because the last pass left 0 or -1 and neither value
            // prompts.
            store.putIntPref("pref_key_new_review_count", 10);
            Activity activity = launch();
            tap(tap(ShadowDialog.getLatestDialog(), path[0]), path[1]);
            assertEquals(path[2], count());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
