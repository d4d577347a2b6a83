package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class Audio547863_TrackInfoListener
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio547863 player;

    Audio547863_TrackInfoListener(Audio547863 gcsaudioplayer, AudioItem audioitem)
    {
        player = gcsaudioplayer;
        item = audioitem;
    }

    /**
     * Title and description always come from the item. With a null trackinfo, artist, album and year
     * are blanked rather than left over from the previous track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audio547863.clearLoadingState(player);
        player.infoTitle = item.title;
        if(trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoYear = trackinfo.year;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoLocation = item.description;
        Audio547863.refreshTrackDisplay(player);
        // Set before showDialog(2), the same order used in Audio547863_ShowTrackInfoTask.
        player.showingTrackInfo = true;
        Audio547863.hideTrackPanel(player);
        player.showDialog(2);
    }
}
