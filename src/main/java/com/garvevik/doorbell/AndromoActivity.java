package com.garvevik.doorbell;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base activity: sets the content through the setContentView() hook, shows the toolbar
 * (the action bar) with an up button when a parent activity is reachable, and offers the toolbar,
 * ad and analytics hooks that an activity overrides.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether an activity has a parent activity to go up to. */
    static class ParentChecker {

        /**
         * True when a class named in the activity's parent class names, other than the activity
         * itself, exists in the app; the style names the navigation look and does not change it.
         */
        boolean check(AndromoActivity activity, String style) {
            // The activity's own class is skipped, so it never counts as its own parent.
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(own)) {
                    try {
                        // The class is only loaded, never instantiated. An empty list of names
                        // gives false.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The subclass sets its content before the action bar is configured.
        setContentView();
        ActionBar bar = getActionBar();
        if (bar != null) {
            // With the toolbar on, the up button shows only when isParentReachable says so; with
            // it off, the whole bar is hidden.
            if (isToolbarEnabled())
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                bar.hide();
        }
    }

    /** Sets the activity's content view. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends an activity's onCreateOptionsMenu once it has inflated its items; the base adds none of
     * its own, whatever addOwnItems says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // The result is Activity's own for menu; inflater and addOwnItems do not change it.
        return super.onCreateOptionsMenu(menu);
    }

    /** A configuration change keeps what this returns; it is told here first. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so a subclass overrides onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Override to keep an object across a configuration change; null keeps nothing.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Told when the toolbar's colours are known. */
    protected void onToolbarSwatchReady(int color, int darkColor) {
    }

    /** Told when ads may be loaded after a delay. */
    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names, without the package, of the activities this one may go up to. */
    public String[] getParentClassNamesArray() {
        // No parents by default, which makes ParentChecker.check return false.
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // A null title becomes the text "null".
        return String.valueOf(getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
