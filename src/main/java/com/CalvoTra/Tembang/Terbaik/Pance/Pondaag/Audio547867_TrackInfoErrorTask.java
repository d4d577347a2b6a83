package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.widget.Toast;

final class Audio547867_TrackInfoErrorTask implements Runnable {
	final Audio547867 activity;

	Audio547867_TrackInfoErrorTask(Audio547867 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is closed first. Toast needs a thread with a Looper, so this must run on one.
		activity.removeDialog(Audio547867.DIALOG_GET_TRACK_INFO_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
