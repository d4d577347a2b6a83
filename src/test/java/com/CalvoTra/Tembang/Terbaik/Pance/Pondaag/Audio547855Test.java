package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Activity;

/** The screen jobs, done through Audio547855. */
public class Audio547855Test extends ScreenJobs {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio547855.class;
    }
}
