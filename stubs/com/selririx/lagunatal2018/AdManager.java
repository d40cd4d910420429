// Stand-in for the ad service, which is not rebuilt here: it loads and shows nothing.
package com.selririx.lagunatal2018;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {}

    /** Would load a banner into the container (may be null); shows nothing. */
    static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen restarts; does nothing. */
    static void refresh() {
    }
}
