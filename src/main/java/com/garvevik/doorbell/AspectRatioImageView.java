package com.garvevik.doorbell;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This View subclass adjusts its Width, Height, or both, to maintain the Width/Height ratio of its Drawable.
 */

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0x01 of the adjust attribute turns on width adjustment and bit 0x02 turns on height
        // adjustment; a value of 3 turns on both, and the default 0 turns on neither, so onMeasure
        // only delegates to super.
        adjustWidth = 1 == (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & 0x01); // FLAG_WIDTH
        adjustHeight = 2 == (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & 0x02); // FLAG_HEIGHT
        // -1 means no ancestor is named, which switches off the ancestor-based limit in onMeasure.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        // Both ratios default to 1.0, and the ancestor limit runs only when at least one of them
        // differs from 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled only after every value has been read from it.
        a.recycle();
    }

    /**
     * Works out a target content box, shrunk by a named ancestor's size times the ratios when one
     * is set, and then sizes the view to the Drawable's aspect ratio. Every path ends in exactly
     * one super.onMeasure call, which stores the measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measurement spec modes
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // Measurement spec sizes
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate the padding dimensions
        int paddingDimWidth = getPaddingLeft() + getPaddingRight();
        int paddingDimHeight = getPaddingTop() + getPaddingBottom();

        // Specified size equals view size for view not measured yet
        double parentViewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingDimWidth;
        double parentViewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingDimHeight;

        // If parent view id is set && (width or height ratio isn't 1), adjust to the parent view size
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Search for a parent view matching the parentViewId
            View parentView = (View) getParent();
            // Walks up from the direct parent and stops at the first ancestor whose id matches. If
            // none matches, the loop ends on null and no limit is applied.
            while (parentView != null) {
                if (parentView.getId() == parentViewId)
                    break;

                // The cast assumes every parent up the chain is a View.
                parentView = (View) parentView.getParent();
            }

            if (parentView != null) {
                ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

                if (parentLayoutParams != null) {
                    double width = -1;
                    // A fixed layout size wins. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall back
                    // to the ancestor's last measured size, which is 0 if it has not been measured
                    // yet.
                    if (parentLayoutParams.width > 0)
                        width = parentLayoutParams.width;
                    else
                        width = parentView.getMeasuredWidth();

                    // For example, an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                    // horizontal padding gives a limit of 480 px.
                    width *= widthRatio; // adjusted width
                    width -= paddingDimWidth; // minus padding

                    double height = -1;
                    if (parentLayoutParams.height > 0)
                        height = parentLayoutParams.height;
                    else
                        height = parentView.getMeasuredHeight();

                    height *= heightRatio; // adjusted height
                    height -= paddingDimHeight; // minus padding

                    // If width and/or height is greater than zero, make sure view's width and/or height isn't greater than the parent view's
                    if (width > 0.0 && parentViewWidth > width)
                        parentViewWidth = width;

                    if (height > 0.0 && parentViewHeight > height)
                        parentViewHeight = height;
                }
            }
        }

        // Get the Drawable and adjust the specified dimensions (Width, Height, or both) if the Drawable is available
        Drawable drawable = getDrawable();
        if (null != drawable) {
            if (adjustWidth && adjustHeight) { // adjust both
                // Get the intrinsic Width and Height of the Drawable
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, and without this check those values
                // would feed the division below.
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    // Scale factor
                    double factor = Math.min(Math.abs(parentViewWidth / drawableWidth), Math.abs(parentViewHeight / drawableHeight));

                    // Set spec sizes for the view itself
                    widthSpecSize = paddingDimWidth + (int)(factor * drawableWidth + 0.5);
                    heightSpecSize = paddingDimHeight + (int)(factor * drawableHeight + 0.5);

                    // Set spec mode for the view itself
                    widthSpecMode = heightSpecMode = MeasureSpec.EXACTLY;

                    // Adjust the specified Width and Height for the bound View
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode),
                            MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode)
                    );
                }
                else {
                    // Delegate to super
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) { // adjust Width only
                // Get the intrinsic Width and Height of the Drawable
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Only the width is divided by here, so it is the only dimension that must be
                // positive.
                if (drawableWidth > 0.0) {
                    // Set spec sizes for the view itself
                    heightSpecSize = paddingDimHeight + (int)(0.5 + parentViewWidth * drawableHeight / drawableWidth);

                    // Set spec mode for the view itself
                    heightSpecMode = MeasureSpec.EXACTLY;

                    // Derive the Height of the bound View from the specified Width
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode)
                    );
                }
                else {
                    // Delegate to super
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {// adjust Height only
                // Get the intrinsic Width and Height of the Drawable
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Only the height is divided by here, so it is the only dimension that must be
                // positive.
                if (drawableHeight > 0.0) {
                    // Set spec sizes for the view itself
                    widthSpecSize = paddingDimWidth + (int)(0.5 + parentViewHeight * drawableWidth / drawableHeight);

                    // Set spec mode for the view itself
                    widthSpecMode = MeasureSpec.EXACTLY;

                    // Derive the Width of the bound View from the specified Height
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode),
                            heightMeasureSpec
                    );
                }
                else {
                    // Delegate to super
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // Delegate to super
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // Delegate to super
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
