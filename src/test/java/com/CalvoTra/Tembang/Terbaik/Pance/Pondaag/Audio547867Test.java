package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Activity;

/** The screen jobs, done through Audio547867. */
public class Audio547867Test extends ScreenJobs {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio547867.class;
    }
}
