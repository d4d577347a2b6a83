package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Forwards loaded audio to the activity. Only ERROR_BAD_PAGE and ERROR_CONNECTION keep the
 * stream's uri in lastBadUri; other errors are dropped.
 */
final class AudioLoadListener
  implements TrackResolver.AudioLoadCallback
{
  private final Audio547856 activity;
  private final AudioItem item;

  AudioLoadListener(Audio547856 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onAudioLoadError(String uri, int errorCode)
  {
    if ((errorCode == TrackResolver.ERROR_BAD_PAGE) || (errorCode == TrackResolver.ERROR_CONNECTION))
      activity.lastBadUri = uri;
  }

  @Override
  public final void onAudioLoaded(AudioLoadResult result)
  {
    activity.handleAudioLoaded(item, result);
  }
}
