/*
 * ImageView that sizes itself from its drawable's proportions. The constructor reads fit flags, an
 * ancestor view id and width and height ratios from styled attributes. onMeasure subtracts padding
 * from the offered size and, if an ancestor id is set, caps that size at a fraction of the
 * ancestor. With both fit flags it scales the drawable uniformly to fit the box; with one flag it
 * derives the other dimension from the drawable's proportions. Otherwise it uses ImageView's own
 * measuring. Padding is added back before exact specs are passed to the superclass.
 */
package com.aldetro.mohamedramadan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension to the ImageView widget that allows for weighing and adjusting an image's aspect
 * ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of attribute 0: the offered width is kept and the height is derived from it.
     */
    private final boolean widthFit;
    private final boolean heightFit;
    /**
     * -1 means no ancestor cap is applied.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0, and the ancestor cap is applied only when either ratio differs
     * from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Attribute indices read below: 0 holds the flags, 1 the height ratio, 2 the ancestor id
        // and 3 the width ratio; these follow the order of the styleable array.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 holds the fit flags: bit 1 fits width, bit 2 fits height
        widthFit = (typedArray.getInt(0, 0) & 1) == 1;
        heightFit = (typedArray.getInt(0, 0) & 2) == 2;
        parentId = typedArray.getResourceId(2, -1);
        widthRatio = typedArray.getFloat(3, 1.0f);
        heightRatio = typedArray.getFloat(1, 1.0f);
        // Every value is read before recycling, because the TypedArray must not be used afterward.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the size to a fraction of the given ancestor's size
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is used as is. For match or wrap values, which
                        // are negative, the ancestor's last measured width is used instead, which
                        // can be 0. Example: ancestor 1000 wide, widthRatio 0.5, padding 20 gives
                        // a cap of 480.
                        double maxWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        maxWidth = maxWidth * widthRatio - paddingWidth;
                        double maxHeight = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingHeight : parent.getMeasuredHeight() * heightRatio - paddingHeight;

                        // A non-positive cap is ignored, and a cap only shrinks the measured size,
                        // never grows it.
                        if (maxWidth > 0.0 && measuredWidth > maxWidth) measuredWidth = maxWidth;
                        if (maxHeight > 0.0 && measuredHeight > maxHeight) measuredHeight = maxHeight;
                    }
                    // The walk stops at the first matching ancestor, even when that ancestor has
                    // no layout params.
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (widthFit && heightFit) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // Example: a 400x300 content box and a 200x100 drawable give scaleX 2, scaleY
                    // 3 and scale 2, so the content becomes 400x200. Math.abs keeps the scale
                    // positive when padding exceeds the offered size.
                    double scaleX = Math.abs(measuredWidth / intrinsicWidth);
                    double scaleY = Math.abs(measuredHeight / intrinsicHeight);
                    double scale = Math.min(scaleX, scaleY);
                    intrinsicWidth *= scale;
                    intrinsicHeight *= scale;

                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel,
                    // and EXACTLY makes ImageView take this size.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawables without an intrinsic size, such as ones reporting -1, fall back to
                    // normal ImageView measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFit) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();

                if (intrinsicWidth > 0.0) {
                    double intrinsicHeight = (double) drawable.getIntrinsicHeight();

                    // The width spec passes through unchanged. Example: a width of 300 and a
                    // 200x100 drawable give a height of 150 plus padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (measuredWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFit) {
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0.0) {
                    double intrinsicWidth = (double) drawable.getIntrinsicWidth();

                    // Mirrors the width-fit case: the width is derived from the offered height and
                    // the drawable's proportions.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (measuredHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
