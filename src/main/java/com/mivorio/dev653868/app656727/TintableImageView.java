/*
 * An ImageView that tints its image by turning a ColorStateList into a colour filter for the
 * current drawable state. loadStyle reads the tint attribute when the view is built from XML. It
 * resolves a resource id through AppCompatResources and otherwise reads the value directly.
 * setTint replaces the tint at runtime. drawableStateChanged reapplies the colour whenever the
 * view's state changes and the list is stateful.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList = null;
    /**
     * SRC_IN keeps the image's alpha shape and fills it with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyle(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyle(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // The fallback colour 0 (fully transparent) applies when no state in the list matches
            // the current drawable state.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadStyle(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                // defStyle is passed through as defStyleAttr, so a theme attribute can also supply
                // the tint.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A referenced colour resource is resolved through AppCompatResources. Otherwise
                // the attribute is read directly, for example as a literal colour, and yields null
                // when it is absent.
                if (tintId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // Nothing to do
        }
    }

    /**
     * Passing null clears any existing colour filter. A non-null list takes effect at once for the
     * current state, and the view is then redrawn.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can change colour between states such as pressed or focused, so
        // other lists skip re-filtering.
        if ((tintList != null) && tintList.isStateful())
            applyTint();
    }
}
