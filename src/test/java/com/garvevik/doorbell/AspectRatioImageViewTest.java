/*
 * Checks how AspectRatioImageView measures a 20 x 10 drawable under each adjust value, always
 * offering 300 wide and 100 high but in different measure modes.
 */
package com.garvevik.doorbell;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** The adjust flags, read by their index, size the view to a 20 x 10 drawable. */
    @Test
    public void adjustFlagsFollowTheDrawablesAspectRatio() {
        // With height, the exact 100 height sets the width to 100 * 20 / 10 = 200, within the 300
        // offered at most.
        assertEquals("200x100", measure("height", MeasureSpec.AT_MOST, MeasureSpec.EXACTLY));
        // With width, the exact 300 width sets the height to 300 * 10 / 20 = 150, more than the
        // 100 offered.
        assertEquals("300x150", measure("width", MeasureSpec.EXACTLY, MeasureSpec.AT_MOST));
        // With both flags and both sizes exact, the width still drops to 200 to keep the ratio
        // with the 100 height.
        assertEquals("200x100", measure("width|height", MeasureSpec.EXACTLY, MeasureSpec.EXACTLY));
    }

    private static String measure(String adjust, int widthMode, int heightMode) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(20);
        drawable.setIntrinsicHeight(10);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(300, widthMode), MeasureSpec.makeMeasureSpec(100, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
