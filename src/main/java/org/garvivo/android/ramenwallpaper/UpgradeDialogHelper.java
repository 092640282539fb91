/*
 * Shows a non-cancelable upgrade dialog, built from the dialog_upgrade layout inside a
 * GarvivoDialog and closed by its ButtonClose button.
 */
package org.garvivo.android.ramenwallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.garvivo.android.ramenwallpaper.util.GarvivoDialog;

public class UpgradeDialogHelper {

    @SuppressLint("InflateParams")
    public static void showUpgradeDialog(Activity activity) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        // There is no parent at inflate time because GarvivoDialog places the view through
        // replaceContent.
        View view = inflater.inflate(R.layout.dialog_upgrade, null);
        final GarvivoDialog dialog = new GarvivoDialog(activity);
        dialog.replaceContent(view);
        // With cancelable turned off, the close button's listener, which calls cancel(), is the
        // way to dismiss the dialog.
        dialog.setCancelable(false);

        // dialog is declared final so this anonymous listener can capture it.
        view.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

}
