package com.garvevik.doorbell;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in the activity_000_classes array.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The activity's label from the manifest; the app's label for an unknown index. */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager manager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds class names relative to the package, so "MainActivity" becomes
                // "com.garvevik.doorbell.MainActivity".
                ComponentName name = new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classes[index]);
                return manager.getActivityInfo(name, 0).loadLabel(manager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        // Reached for an index outside the array and for a class the manifest does not declare.
        return context.getApplicationInfo().loadLabel(manager).toString();
    }
}
