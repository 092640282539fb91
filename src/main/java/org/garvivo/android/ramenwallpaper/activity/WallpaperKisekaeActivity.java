/*
 * Shows a chooser for 40 wallpapers: a large main image plus a grid of thumbnails, bound to
 * WallpaperSelector and to the stored choice in PreferenceStore. Unlocked items show their
 * thumbnail from column 1 of wallpaperResources and react to taps; locked ones show a key image
 * and ignore taps. A tap stores the index, redraws the main image from column 0, moves the red
 * highlight, and clears the item's new flag and badge. Because the activity finishes whenever it
 * pauses, each visit builds the grid again, and onResume paints the current selection.
 */
package org.garvivo.android.ramenwallpaper.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.WallpaperSelector;
import org.garvivo.android.ramenwallpaper.util.AppUtils;

public class WallpaperKisekaeActivity extends BaseActivity {

    /**
     * Grid view ids in display order, where position i is wallpaper index i. The length must stay
     * equal to the 40 slots of itemImages and the count looped over in clearImages.
     */
    private static final int[] ITEM_IDS = {
            R.id.ImageItem001, R.id.ImageItem002, R.id.ImageItem003, R.id.ImageItem004,
            R.id.ImageItem005, R.id.ImageItem006, R.id.ImageItem007, R.id.ImageItem008,
            R.id.ImageItem009, R.id.ImageItem010, R.id.ImageItem011, R.id.ImageItem012,
            R.id.ImageItem013, R.id.ImageItem014, R.id.ImageItem015, R.id.ImageItem016,
            R.id.ImageItem017, R.id.ImageItem018, R.id.ImageItem019, R.id.ImageItem020,
            R.id.ImageItem021, R.id.ImageItem022, R.id.ImageItem023, R.id.ImageItem024,
            R.id.ImageItem025, R.id.ImageItem026, R.id.ImageItem027, R.id.ImageItem028,
            R.id.ImageItem029, R.id.ImageItem030, R.id.ImageItem031, R.id.ImageItem032,
            R.id.ImageItem033, R.id.ImageItem034, R.id.ImageItem035, R.id.ImageItem036,
            R.id.ImageItem037, R.id.ImageItem038, R.id.ImageItem039, R.id.ImageItem040
    };

    private ImageView mainImage = null;
    private ImageView[] itemImages = new ImageView[40];

    /**
     * Adds the badge as an extra child pinned to the bottom right of the item's frame, drawn over
     * the thumbnail.
     */
    private void addNewBadge(FrameLayout layout) {

        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.img_item_new);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT
        );
        view.setLayoutParams(lp);
        layout.addView(view);
    }

    private void removeNewBadge(FrameLayout layout) {

        // Takes the child at position 1, which is the badge when the frame held only the thumbnail
        // before addNewBadge appended it. getChildAt gives null when there is no such child, so a
        // frame without a badge is left as is.
        View view = layout.getChildAt(1);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void clearImages() {
        // Drops the drawables on destroy so the views no longer hold the images.
        mainImage.setImageDrawable(null);
        for (int i = 0; i < 40; i++) {
            itemImages[i].setImageDrawable(null);
        }
    }

    private void init() {
        setContentView(R.layout.activity_wallpaper_kisekae);

        findMainImage();

        setupItems();

        setupButtons();
    }

    private void setupButtons() {

        findViewById(R.id.ImageSetWallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                setWallpaper();
            }
        });
        findViewById(R.id.LayoutBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                finish();
            }
        });
    }

    private void findMainImage() {
        mainImage = (ImageView) findViewById(R.id.ImageMain);
    }

    private void setupItems() {

        // Every item is a square one sixth of the screen width, e.g. 180 by 180 px on a 1080 px
        // wide screen. One LayoutParams object is shared by all items.
        final int width = AppUtils.screenWidth(this);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width / 6, width / 6);
        final int padding = AppUtils.dpToPx(getApplicationContext(), 2);
        final WallpaperSelector selector = WallpaperSelector.getInstance();

        final int count = ITEM_IDS.length;
        for (int index = 0; index < count; index++) {

            itemImages[index] = (ImageView) findViewById(ITEM_IDS[index]);
            itemImages[index].setPadding(padding, padding, padding, padding);

            itemImages[index].setLayoutParams(lp);
            if (selector.isEnabled(index)) {
                itemImages[index].setImageResource(WallpaperSelector.wallpaperResources[index][1]);
            } else {
                itemImages[index].setImageResource(R.drawable.img_clock_key);
            }

            // The index is stored as the tag so the click handler can read which item was tapped.
            itemImages[index].setTag(index);
            itemImages[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    feedback();

                    final int index = (int) v.getTag();
                    boolean enabled = selector.isEnabled(index);
                    if (enabled) {

                        // clearHighlight reads the stored index, so it must run before
                        // setWallpaper replaces it; otherwise the old item would stay red.
                        clearHighlight();
                        PreferenceStore.getInstance().setWallpaper(index);
                        refreshMainImage();
                        highlightSelected();

                        // The new flag is cleared on the first tap of an enabled item; locked
                        // items keep their badge.
                        if (selector.isNew(index)) {
                            selector.setNew(index, false);
                            FrameLayout layout = (FrameLayout) (itemImages[index].getParent());
                            removeNewBadge(layout);
                        }
                    }
                }
            });

            // Badges are added for new items whether or not they are enabled.
            if (selector.isNew(index)) {
                FrameLayout layout = (FrameLayout) (itemImages[index].getParent());
                addNewBadge(layout);
            }
        }
    }

    private void refreshSelection() {
        refreshMainImage();
        highlightSelected();
    }

    private void refreshMainImage() {
        final int selected = PreferenceStore.getInstance().getWallpaper();
        mainImage.setImageResource(WallpaperSelector.wallpaperResources[selected][0]);
    }

    /**
     * Clears the background of the frame at the stored index. Like refreshMainImage and
     * highlightSelected, it expects that index to be between 0 and 39.
     */
    private void clearHighlight() {

        final int selected = PreferenceStore.getInstance().getWallpaper();
        FrameLayout layout = (FrameLayout) (itemImages[selected].getParent());
        layout.setBackgroundColor(Color.TRANSPARENT);
    }

    private void highlightSelected() {

        final int selected = PreferenceStore.getInstance().getWallpaper();
        FrameLayout layout = (FrameLayout) (itemImages[selected].getParent());
        layout.setBackgroundColor(Color.RED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected void onDestroy() {
        clearImages();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish(); // Pauseしたら自動的にActivityを終了させる

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after init, so the main image and the highlight show the stored wallpaper on every
        // fresh display.
        refreshSelection();
    }

}
