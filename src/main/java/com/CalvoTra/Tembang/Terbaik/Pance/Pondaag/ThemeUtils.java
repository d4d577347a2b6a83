package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from the app theme. A "swatch" here is the background colour a theme (such as the
 * toolbar theme) gives; text and inactive colours are derived from it.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points to (e.g. the style of R.attr.toolbar_theme); 0 when
     * the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The swatch of the style themeId: its colorPrimary, or the app theme's when the style sets none.
     */
    public static int resolveTheme(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId, new int[]{R.attr.colorPrimary});
        try {
            if (a.hasValue(0)) {
                return a.getColor(0, Color.BLACK);
            }
        } finally {
            a.recycle();
        }
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * White on a dark swatch, near-black on a light one.
     */
    public static int getTextColor(int swatch) {
        return ColorUtils.calculateLuminance(swatch | 0xFF000000) < 0.5 ? Color.WHITE : 0xDE000000;
    }

    /**
     * The active colour faded halfway into the swatch, for controls that are off.
     */
    public static int getInactiveColor(int swatch, int activeColor) {
        return ColorUtils.blendARGB(activeColor, swatch | 0xFF000000, 0.5f);
    }

    /**
     * The colour a theme attribute gives (e.g. R.attr.colorPrimary); black when it is not set.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
