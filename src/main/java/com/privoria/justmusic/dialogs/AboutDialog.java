/*
 * Inflates the about layout and fills its version text with the version label, a space and the
 * installed versionName from the package manager.
 */
package com.privoria.justmusic.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.privoria.justmusic.R;

/**
 * The about view shown in MainActivity's about dialog: app name and installed version.
 */
public class AboutDialog {

    public View getView(Context context) {
        View v = View.inflate(context, R.layout.about_dialog, null);
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the label is shown with nothing after the
            // space.
            version = "";
        }
        ((TextView) v.findViewById(R.id.version)).setText(context.getString(R.string.version) + " " + version);
        return v;
    }
}
