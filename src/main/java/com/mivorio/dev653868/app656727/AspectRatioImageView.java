/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, by matching the width, the height or
 * both to the space it is offered. The constructor reads the match flags, an optional ancestor id
 * and two ratios from XML attributes. onMeasure first caps the offered size at a fraction of that
 * ancestor's size, then derives the other side from the drawable's intrinsic size and passes exact
 * specs to ImageView.onMeasure.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the measured size;
     * View.NO_ID turns the cap off.
     */
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // matchSize is a bit field: bit 1 matches width and bit 2 matches height, so a value of
        // 3 sets both.
        matchWidth = (attrsArray.getInt(R.styleable.AspectRatioImageView_matchSize, 0) & 1) == 1;
        matchHeight = (attrsArray.getInt(R.styleable.AspectRatioImageView_matchSize, 0) & 2) == 2;
        parentViewId = attrsArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        // Both ratios default to 1.0, and when both are 1.0 the ancestor lookup is skipped even if
        // parentViewId is set.
        widthRatio =  attrsArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attrsArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attrsArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used, not their modes, and padding is taken off so the
        // drawable is fitted to the content area.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int extraWidth = getPaddingLeft() + getPaddingRight();
        int extraHeight = getPaddingTop() + getPaddingBottom();

        // Available size
        double availableWidth = widthSize - extraWidth;
        double availableHeight = heightSize - extraHeight;

        // Limit the available size by a parent view?
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Find parent
            View parentView = (View) getParent();
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    // Found it!

                    // Param
                    ViewGroup.LayoutParams parentParams = parentView.getLayoutParams();

                    if (parentParams != null) {
                        double calculatedWidth, calculatedHeight;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. A fixed width of 400 with widthRatio 0.5 and 20 pixels of
                        // padding gives 180.
                        if (parentParams.width > 0) {
                            calculatedWidth = (parentParams.width * widthRatio) - extraWidth;
                        }
                        else {
                            calculatedWidth = (parentView.getMeasuredWidth() * widthRatio) - extraWidth;
                        }
                        if (parentParams.height > 0) {
                            calculatedHeight = (parentParams.height * heightRatio) - extraHeight;
                        }
                        else {
                            calculatedHeight = (parentView.getMeasuredHeight() * heightRatio) - extraHeight;
                        }

                        // The cap can only shrink the available size, and it is ignored when it
                        // comes out zero or negative.
                        if ((calculatedHeight > 0)
                        && (availableHeight > calculatedHeight))
                            availableHeight = calculatedHeight;
                        if ((calculatedWidth > 0)
                        && (availableWidth > calculatedWidth))
                            availableWidth = calculatedWidth;
                    }

                    break;
                }
                parentView = (View) parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (matchWidth && matchHeight) {
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, so they fall back to default
            // measuring.
            if ((drawableWidth <= 0) || (drawableHeight <= 0)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Taking the smaller fit factor makes the image fit both ways: 300x200 available and a
            // 200x100 drawable give min(1.5, 2) = 1.5, so 300x150 plus padding. Adding 0.5 before
            // the int cast rounds to the nearest pixel.
            double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
            int width = (int) ((drawableWidth * scale) + 0.5) + extraWidth;
            int height = (int) ((drawableHeight * scale) + 0.5) + extraHeight;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        else if (matchWidth) {
            // Use the width given to us
            double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Height follows the available width: 300 available for a 200x100 drawable gives 150
            // plus vertical padding, and the width spec passes through unchanged.
            double heightOnParentWidth = availableWidth * drawable.getIntrinsicHeight() / drawableWidth;
            int height = (int) (heightOnParentWidth + 0.5) + extraHeight;
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        else if (matchHeight) {
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The width follows the available height, mirroring the width case, and the height
            // spec passes through unchanged.
            double widthOnParentHeight = availableHeight * drawable.getIntrinsicWidth() / drawableHeight;
            int width = (int) (widthOnParentHeight + 0.5) + extraWidth;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            return;
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
