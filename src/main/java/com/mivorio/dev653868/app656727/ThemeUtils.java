/*
 * Helpers that read single attributes from a context's theme. resolveTheme wraps a context in
 * another theme, so that getIconColor and getInactiveColor read from that theme rather than the
 * caller's. Each TypedArray is recycled as soon as its one value has been read.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme gives attr, or 0 when it gives none.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The style or resource id the theme gives attr, or 0 when it gives none.
     */
    static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    static Context resolveTheme(Context context, int themeResId) {
        // Returns a new wrapper on each call; the base context is left unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of icons and controls under the given theme.
     */
    static int getIconColor(Context themed) {
        return getAttrColor(themed, R.attr.colorControlNormal);
    }

    /**
     * The accent with its alpha scaled by the theme's disabled alpha (0.5 when it has none).
     */
    static int getInactiveColor(Context themed, int accent) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and replaces only the alpha byte. For accent 0xFF2196F3 and alpha
        // 0.5, round(255 * 0.5) is 128, giving 0x802196F3.
        return (Math.round(Color.alpha(accent) * alpha) << 24) | (accent & 0x00ffffff);
    }
}
