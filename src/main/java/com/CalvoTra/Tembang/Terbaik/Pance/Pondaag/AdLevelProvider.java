package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;

/**
 * The screens' default (accent) colour and the label the share text falls back to when no track
 * is known.
 */
public final class AdLevelProvider {
    private AdLevelProvider() {
    }

    /**
     * The theme's accent colour.
     */
    public static int getLevel(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, for "Listening to ..." when there is no track to name; color is the value
     * getLevel gave and does not change the text.
     */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
