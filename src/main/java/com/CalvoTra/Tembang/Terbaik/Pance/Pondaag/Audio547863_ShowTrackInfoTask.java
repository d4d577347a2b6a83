package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class Audio547863_ShowTrackInfoTask
    implements Runnable
{

    final AudioItem item;
    final Audio547863 player;

    Audio547863_ShowTrackInfoTask(Audio547863 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's title and description. Every other field
     * is blanked so nothing from an earlier track remains.
     */
    @Override
    public final void run()
    {
        player.removeDialog(Audio547863.DIALOG_GETTING_INFO);
        Audio547863.clearLoadingState(player);
        Audio547863.hideTrackPanel(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoShoutcast = "";
        player.infoDescription = item.description;
        Audio547863.refreshTrackDisplay(player);
        player.showingTrackInfo = true;
        player.showDialog(Audio547863.DIALOG_TRACK_INFO);
    }
}
