package com.garvevik.doorbell;

/** AspectRatioImageView reads its attributes through ViewAttrs.styleable.AspectRatioImageView: 0 adjust flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
final class ViewAttrs {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
