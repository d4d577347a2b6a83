/*
 * Fills the host's track info fields when info arrives: title and description always come from the
 * stored item, while artist, album and year come from the result.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

// callback that fills in the track info of the host activity and shows the track info dialog
final class Audio547872TrackInfoCallback implements TrackInfoCallback {
	final Audio547872 owner;
	final AudioItem item;

	Audio547872TrackInfoCallback(Audio547872 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are refreshed only after every field is set.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
