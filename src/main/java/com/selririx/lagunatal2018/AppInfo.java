package com.selririx.lagunatal2018;

import android.content.Context;

final class AppInfo {

    private AppInfo() {}

    /** The app's colour: colorPrimary of the context's theme. */
    static int getDefaultColor(Context c) {
        return ThemeUtils.resolveColor(c, R.attr.colorPrimary);
    }

    /** The app's name (its label), for texts such as "Listening to %s"; plain text carries no colour. */
    static String getAppName(Context c, int defaultColor) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
