/*
 * Bridges TrackResolver callbacks back to one player and item. Successful results go to
 * Audio547863's static handler along with both, while errors only touch the player's lastBadUri
 * field.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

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
        // Only ERROR_BAD_PAGE and ERROR_CONNECTION keep the uri on the player; other codes are ignored.
        if(errorCode == TrackResolver.ERROR_BAD_PAGE || errorCode == TrackResolver.ERROR_CONNECTION)
            player.lastBadUri = uri;
    }
}
