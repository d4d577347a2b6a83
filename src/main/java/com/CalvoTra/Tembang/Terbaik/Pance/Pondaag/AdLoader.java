package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad. The screens' ad slot is
 * hidden so it takes no room.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Drops loaded ads so the next load fetches fresh ones; with no ad loaded there is nothing to drop.
     */
    public static void reset() {
    }
}
