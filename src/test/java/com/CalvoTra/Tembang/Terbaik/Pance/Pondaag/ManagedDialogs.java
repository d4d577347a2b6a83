package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for managed dialogs: Robolectric's ShadowActivity prepares a managed dialog only when it first
 * creates it, keeps a removed one showing and never saves or restores them, where Android prepares the dialog on every
 * showDialog, dismisses it on removeDialog and brings it back after recreation. This shadow lets Activity's own code
 * do all of that. Use with @Config(shadows = ManagedDialogs.class).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }

    /** Activity's own methods, past the shadow. */
    @ForType(value = Activity.class, direct = true)
    interface Real {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }
}
