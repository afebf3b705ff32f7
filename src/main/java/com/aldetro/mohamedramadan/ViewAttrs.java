package com.aldetro.mohamedramadan;

/**
 * Attribute sets of the app's own views.
 */
final class ViewAttrs {

    static final class Styleable {
        /** fit, heightRatio, parentId, widthRatio: the indices AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
