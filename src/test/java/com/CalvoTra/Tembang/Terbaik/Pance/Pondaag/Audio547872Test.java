package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Activity;

/** The screen jobs, done through Audio547872. */
public class Audio547872Test extends ScreenJobs {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio547872.class;
    }
}
