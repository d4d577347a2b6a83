package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  private final Audio547856 activity;

  TrackInfoErrorRunnable(Audio547856 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
