package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Fills the activity's track fields from trackInfo, or with empty strings when it is null. The
 * progress dialog is closed before the track info dialog is shown.
 */
final class TrackInfoReadyHandler
  implements TrackInfoCallback
{
  private final Audio547856 activity;
  private final AudioItem item;

  TrackInfoReadyHandler(Audio547856 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(Audio547856.DIALOG_GETTING_INFO);
    activity.hideTrackInfoProgress();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfo();
    // The flag is set after updateTrackInfo and before refreshTrackInfo.
    activity.showingTrackInfo = true;
    activity.refreshTrackInfo();
    activity.showDialog(Audio547856.DIALOG_TRACK_INFO);
  }
}
