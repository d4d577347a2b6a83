/*
 * Shows the track info dialog for an item using only its title and description. It clears the
 * artist, album, year and shoutcast fields after closing the progress dialog.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class AudioResetRunnable
  implements Runnable
{
  private final Audio547856 activity;
  private final AudioItem item;

  AudioResetRunnable(Audio547856 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio547856.DIALOG_GETTING_INFO);
    activity.hideTrackInfoProgress();
    // refreshTrackInfo runs before the fields below are reset, and updateTrackInfo runs after,
    // once they hold the item's values.
    activity.refreshTrackInfo();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio547856.DIALOG_TRACK_INFO);
  }
}
