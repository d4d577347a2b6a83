package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class Audio547863_TrackInfoListener
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio547863 player;

    Audio547863_TrackInfoListener(Audio547863 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    /**
     * Title and description always come from the item. With a null trackInfo, artist, album and year
     * are blanked rather than left over from the previous track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(Audio547863.DIALOG_GETTING_INFO);
        Audio547863.clearLoadingState(player);
        player.infoTitle = item.title;
        if(trackInfo != null)
        {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoYear = trackInfo.year;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoShoutcast = "";
        player.infoDescription = item.description;
        Audio547863.refreshTrackDisplay(player);
        // Set before the dialog is shown, the same order used in Audio547863_ShowTrackInfoTask.
        player.showingTrackInfo = true;
        Audio547863.hideTrackPanel(player);
        player.showDialog(Audio547863.DIALOG_TRACK_INFO);
    }
}
