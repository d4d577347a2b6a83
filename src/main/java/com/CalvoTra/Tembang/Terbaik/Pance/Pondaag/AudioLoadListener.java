package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Forwards loaded audio to the activity. Only error codes -3 and -1 keep their HTML in
 * lastBadHtml; other errors are dropped.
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
    if ((errorCode == -3) || (errorCode == -1))
      activity.lastBadHtml = uri;
  }

  @Override
  public final void onAudioLoaded(AudioLoadResult result)
  {
    activity.handleAudioLoaded(item, result);
  }
}
