package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.widget.Toast;

final class Audio547872ErrorRunnable implements Runnable {
	final Audio547872 owner;

	Audio547872ErrorRunnable(Audio547872 owner) {
		this.owner = owner;
	}

	// closes the progress dialog and tells the user the track info couldn't be fetched
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner activity serves as the Context for the Toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
