package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class Audio547867_TrackInfoListener implements TrackInfoCallback {
	final Audio547867 activity;
	final AudioItem itm;

	Audio547867_TrackInfoListener(Audio547867 activity, AudioItem item) {
		this.activity = activity;
		itm = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		// Dialog 3 is removed before the new fields are set and dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = itm.title;
		// A null result leaves artist, album and year empty. Title and description always come
		// from the item.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = itm.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoView();
		activity.showDialog(2);
	}
}
