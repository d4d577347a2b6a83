package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.widget.Toast;

final class Audio547863_TrackInfoErrorTask
    implements Runnable
{

    final Audio547863 player;

    Audio547863_TrackInfoErrorTask(Audio547863 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audio547863.DIALOG_GETTING_INFO);
        // The track info dialog is not opened on this path.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
