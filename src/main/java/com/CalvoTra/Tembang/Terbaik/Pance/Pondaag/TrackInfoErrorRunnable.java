/*
 * Closes the activity's getting-info dialog and shows the unable_to_get_track_info string as a
 * long toast.
 */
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
    activity.removeDialog(Audio547856.DIALOG_GETTING_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
