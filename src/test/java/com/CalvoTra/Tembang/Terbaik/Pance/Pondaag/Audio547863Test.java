package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Activity;

/** The screen jobs, done through Audio547863. */
public class Audio547863Test extends ScreenJobs {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio547863.class;
    }
}
