package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Activity;

/** The screen jobs, done through Audio547856. */
public class Audio547856Test extends ScreenJobs {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio547856.class;
    }
}
