package com.selririx.lagunatal2018;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the audio screens. onCreate lets the screen set its layout through the setContentView()
 * hook and sets the layout's R.id.toolbar as the action bar; once the screen's own onCreate has
 * run, onPostCreate hands it the toolbar colours (onToolbarSwatchReady) and then calls
 * onDelayedAdLoad. Up (android.R.id.home) returns to the parent that getParentClassNamesArray()
 * names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stands for "no colour": the screen then keeps its backgrounds and takes the text
        // colour from its toolbar theme.
        int background = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable drawable = toolbar.getBackground();
            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
            }
        }
        onToolbarSwatchReady(background, -1);
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; called inside onCreate, before the toolbar is looked up. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int stringRes) {
        // The activity title goes on to the support action bar, the toolbar.
        setTitle(stringRes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** False: the theme colours the window (colorPrimaryDark). */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the activities that Up may return to, the first one found wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return NavigationResolver.findParent(this) != null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen is set up; ads are loaded by the screens themselves. */
    public void onDelayedAdLoad() {
    }

    /** Toolbar colours, -1 for none: background of the toolbar and its text colour. */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    /** Completes onCreateOptionsMenu(Menu) after the screen has filled the menu: shows it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = NavigationResolver.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether an activity's parent can be reached: one of the names in its
     * getParentClassNamesArray() is a class that is an activity of this app. The only navigation
     * style is "material", the Up arrow of the toolbar.
     */
    public static class NavigationResolver {

        public NavigationResolver() {
        }

        public boolean isReachable(Activity activity, String navStyle) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return parent;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next name
                }
            }
            return null;
        }
    }
}
