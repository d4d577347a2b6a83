package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Forwards TrackResolver results for one item to the player.
 */
final class Audio547863_AudioLoadListener
    implements TrackResolver.AudioLoadCallback
{

    final AudioItem item;
    final Audio547863 player;

    Audio547863_AudioLoadListener(Audio547863 gcsaudioplayer, AudioItem audioitem)
    {
        player = gcsaudioplayer;
        item = audioitem;
    }

    @Override
    public final void onAudioLoaded(AudioLoadResult audioloadresult)
    {
        Audio547863.handleAudioLoadResult(player, item, audioloadresult);
    }

    @Override
    public final void onAudioLoadError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message on the player; other codes are ignored here.
        if(i == -3 || i == -1)
            player.resolveErrorMessage = s;
    }
}
