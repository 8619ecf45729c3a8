// Stand-in for the Android Support Library's MenuItemCompat (shrunk name "g"): expand and
// collapse a menu item's action view through the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
