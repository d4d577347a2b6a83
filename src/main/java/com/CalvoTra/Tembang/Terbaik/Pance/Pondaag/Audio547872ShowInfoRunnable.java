package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Unlike Audio547872TrackInfoCallback, this calls prepareTrackInfoDialog() before the fields are
 * set.
 */
final class Audio547872ShowInfoRunnable implements Runnable {
	final Audio547872 owner;
	final AudioItem item;

	Audio547872ShowInfoRunnable(Audio547872 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	// shows the track info dialog with only the item's own title and description
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// The shoutcast, artist, album and year fields are always blank on this path.
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();

		// show the track info
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
