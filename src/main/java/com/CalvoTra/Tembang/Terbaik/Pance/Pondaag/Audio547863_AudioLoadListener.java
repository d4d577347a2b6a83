package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Forwards TrackResolver results for one item to the player.
 */
final class Audio547863_AudioLoadListener
    implements TrackResolver.AudioLoadCallback
{

    final AudioItem item;
    final Audio547863 player;

    Audio547863_AudioLoadListener(Audio547863 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(AudioLoadResult result)
    {
        Audio547863.handleAudioLoadResult(player, item, result);
    }

    @Override
    public final void onAudioLoadError(String uri, int errorCode)
    {
        // Only error codes -3 and -1 keep the message on the player; other codes are ignored here.
        if(errorCode == -3 || errorCode == -1)
            player.resolveErrorMessage = uri;
    }
}
