/*
 * Base activity that every screen extends. onCreate lays out the subclass's content first. Then,
 * when the subclass enables a toolbar and its layout has a view with id toolbar, it installs that
 * view as the support action bar. The up arrow is shown only if isParentReachable says so. The
 * abstract methods are the answers each screen supplies, and ParentChecker reads
 * getParentClassNamesArray to test whether a parent screen exists in the app.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: lays out the subclass's content, makes its toolbar the action
 * bar and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent screens, as its parent class names list them, is
     * part of this app, so that the up arrow has somewhere to go.
     */
    static class ParentChecker {

        /**
         * Returns true at the first listed name that Class.forName can load. An activity that is
         * not an AndromoActivity, or an empty array, gives false.
         */
        boolean isReachable(final Activity activity, final String style) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not in this app; try the next one.
                    }
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Read by ParentChecker; each entry is a fully qualified class name, and the entries are tried
     * in order.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Gates the toolbar setup in onCreate; false leaves the action bar untouched.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, or the toolbar view would not exist yet.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a view R.id.toolbar leaves the action bar as it was.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // isParentReachable is asked only once here, so a later change in reachability
                    // does not update the arrow.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        // When getSupportActionBar gives null, the title goes to the activity's own title instead.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items. The menu is shown
     * whether or not the overflow is asked for, as the screens always pass true.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showOverflow) {
        // The result is whatever the superclass's onCreateOptionsMenu returns for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the screen may load its ads; the screens load theirs here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the colours taken from the toolbar's image, or -1 for none; the screens recolour
     * their controls here.
     */
    protected void onToolbarSwatchReady(final int swatchRgb, final int primaryColor) {
    }
}
