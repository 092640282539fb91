/*
 * Plays a short capsule-opening animation by stepping an ImageView through one randomly chosen row
 * of drawable frames. startAnimation picks the row, shows frame 0 and starts a chain of callbacks
 * posted every 300 ms through MainThread, each showing the next frame and posting the following
 * one. When the last frame is reached, the animating flag clears and the listener set with
 * setOnListener is told the animation finished.
 */
package org.garvivo.android.ramenwallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.util.AppUtils;
import org.garvivo.android.ramenwallpaper.util.MainThread;

public class GachaAnimImageView extends ImageView {

    /**
     * Six capsule rows of nine frames each, with images repeated so that each of the first three
     * stays up for two ticks. Every row must keep at least nine entries, since indices 0 to 8 are
     * read.
     */
    private static final int CAPSULE_FRAMES[][] = {
        {
            R.drawable.img_capsule_01_01,
            R.drawable.img_capsule_01_01,
            R.drawable.img_capsule_01_02,
            R.drawable.img_capsule_01_02,
            R.drawable.img_capsule_01_03,
            R.drawable.img_capsule_01_03,
            R.drawable.img_capsule_01_04,
            R.drawable.img_capsule_01_04,
            R.drawable.img_capsule_01_04
        },
        {
            R.drawable.img_capsule_02_01,
            R.drawable.img_capsule_02_01,
            R.drawable.img_capsule_02_02,
            R.drawable.img_capsule_02_02,
            R.drawable.img_capsule_02_03,
            R.drawable.img_capsule_02_03,
            R.drawable.img_capsule_02_04,
            R.drawable.img_capsule_02_04,
            R.drawable.img_capsule_02_04,
        },
        {
            R.drawable.img_capsule_03_01,
            R.drawable.img_capsule_03_01,
            R.drawable.img_capsule_03_02,
            R.drawable.img_capsule_03_02,
            R.drawable.img_capsule_03_03,
            R.drawable.img_capsule_03_03,
            R.drawable.img_capsule_03_04,
            R.drawable.img_capsule_03_04,
            R.drawable.img_capsule_03_04,
        },
        {
            R.drawable.img_capsule_04_01,
            R.drawable.img_capsule_04_01,
            R.drawable.img_capsule_04_02,
            R.drawable.img_capsule_04_02,
            R.drawable.img_capsule_04_03,
            R.drawable.img_capsule_04_03,
            R.drawable.img_capsule_04_04,
            R.drawable.img_capsule_04_04,
            R.drawable.img_capsule_04_04,
        },
        {
            R.drawable.img_capsule_05_01,
            R.drawable.img_capsule_05_01,
            R.drawable.img_capsule_05_02,
            R.drawable.img_capsule_05_02,
            R.drawable.img_capsule_05_03,
            R.drawable.img_capsule_05_03,
            R.drawable.img_capsule_05_04,
            R.drawable.img_capsule_05_04,
            R.drawable.img_capsule_05_04,
        },
        {
            R.drawable.img_capsule_06_01,
            R.drawable.img_capsule_06_01,
            R.drawable.img_capsule_06_02,
            R.drawable.img_capsule_06_02,
            R.drawable.img_capsule_06_03,
            R.drawable.img_capsule_06_03,
            R.drawable.img_capsule_06_04,
            R.drawable.img_capsule_06_04,
            R.drawable.img_capsule_06_04,
        }
    };

    /**
     * Index of the frame currently shown; runs from 0 to 8.
     */
    private int frameIndex = 0;
    private int capsuleIndex = 0;

    /**
     * Blocks a second start, which would otherwise run two callback chains over the same indices.
     */
    private boolean animating = false;


    public interface AnimationListener {
        void onFinished();
    }

    private AnimationListener listener = null;
    public GachaAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void animateFrames() {

        MainThread.postDelayed(new MainThread.Callback() {
            @Override
            public void perform() {

                frameIndex += 1;
                setImageResource(CAPSULE_FRAMES[capsuleIndex][frameIndex]);

                // Stops at frame 8. Example: 8 ticks of 300 ms means the listener fires about 2400
                // ms after startAnimation.
                if(frameIndex >= 8) {

                    animating = false;

                    // No callback is made when no listener is set.
                    if(listener != null) listener.onFinished();
                } else {
                    setImageResource(CAPSULE_FRAMES[capsuleIndex][frameIndex]);
                    animateFrames();
                }

            }
        }, 300L);

    }

    public void startAnimation() {
        // A call while the animation is running is ignored, and the current capsule keeps playing.
        if(animating) return;

        frameIndex = 0;

        // The result must fall between 0 and CAPSULE_FRAMES.length - 1 for the frame lookups.
        capsuleIndex = AppUtils.randomIndex(CAPSULE_FRAMES.length, -1);

        animating = true;

        setImageResource(CAPSULE_FRAMES[capsuleIndex][frameIndex]);
        animateFrames();

    }

    /**
     * Replaces any earlier listener; passing null stops the finish notification.
     */
    public void setOnListener(AnimationListener listener) {
        this.listener = listener;
    }
}
