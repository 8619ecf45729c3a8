// Stand-in for the app's ad service: no ads are loaded or fetched; the ad area is left empty.
package com.garvevik.doorbell;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
