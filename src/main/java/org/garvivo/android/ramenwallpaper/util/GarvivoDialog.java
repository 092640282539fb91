/*
 * A dialog in the app's own style whose body can be swapped. The constructor inflates the layout
 * and looks up its root LinearLayout, and replaceContent then fills that root. Tapping outside the
 * dialog cancels it.
 */
package org.garvivo.android.ramenwallpaper.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.garvivo.android.ramenwallpaper.R;

public class GarvivoDialog extends Dialog {

    private LinearLayout rootLayout;

    public GarvivoDialog(Context context) {
        super(context, R.style.Garvivo_Dialog);
        setContentView(R.layout.garvivo_dialog);
        rootLayout = (LinearLayout)findViewById(R.id.LayoutRoot);
        setCanceledOnTouchOutside(true);
    }

    public void replaceContent(final View contentView) {
        // Every existing child is removed first, so after each call the given view is the root's
        // only child.
        rootLayout.removeAllViews();
        rootLayout.addView(contentView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
