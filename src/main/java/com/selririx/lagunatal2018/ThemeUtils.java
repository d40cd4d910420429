package com.selririx.lagunatal2018;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

/** Reads colours and resources from the theme. */
final class ThemeUtils {

    private ThemeUtils() {}

    /** The resource a theme attribute points at, 0 when the theme does not set it. */
    static int resolveResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        if (c.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour of a theme attribute (a colour or a colour state list), 0 when unset. */
    static int resolveColor(Context c, int attr) {
        TypedArray values = c.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context with the theme (e.g. the toolbar theme) laid over the context's own. */
    static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** The primary text colour of a themed context. */
    static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context; without one, the active colour at half opacity. */
    static int getSecondaryTextColor(Context themed, int activeColor) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : (activeColor & 0x00FFFFFF) | 0x80000000;
    }

    /**
     * Colours the activity's control images as the screens do: in the toolbar's text colour, or for
     * -1 in the foreground colour of its toolbar_theme.
     */
    static void tintControls(Activity activity, int text, int... ids) {
        int color = text != -1 ? text : getForegroundColor(
                getThemedContext(activity, resolveResourceId(activity, R.attr.toolbar_theme)));
        for (int id : ids) {
            ((ImageView) activity.findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
