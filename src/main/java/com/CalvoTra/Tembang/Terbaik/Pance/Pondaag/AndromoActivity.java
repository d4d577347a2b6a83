package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the content through the screen's setContentView(); after
 * the screen's own onCreate the toolbar colour goes to onToolbarSwatchReady, and once the screen
 * is drawn onDelayedAdLoad runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Finds the parent screen the toolbar's Up arrow leads to.
     */
    public static class ParentChecker {
        /**
         * True in the "material" navigation style (Up leads to the parent) when the screen names a
         * parent class that is an activity of this app.
         */
        public boolean isReachable(Context context, String navigationStyle) {
            return "material".equals(navigationStyle) && findParent(context) != null;
        }

        static String findParent(Context context) {
            if (context instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) context).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        if (name != null && name.length() > 0
                                && new Intent().setClassName(context, name).resolveActivity(context.getPackageManager()) != null) {
                            return name;
                        }
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's colorPrimary; -1 leaves the text colour to the screen, which
        // takes it from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The screen's options menu is already inflated into menu. Unless keepIconColors is set, the
     * item icons are tinted with the toolbar theme's text colour so they read on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (!keepIconColors && themeId != 0) {
            int color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, color);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the screen is drawn; the screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; onCreate calls it before the screen reads its views.
     */
    protected abstract void setContentView();

    /**
     * backgroundColor is the toolbar's colour and primaryTextColor its text colour; -1 for either
     * means none is known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int primaryTextColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens the Up arrow may lead to, first reachable one wins.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
