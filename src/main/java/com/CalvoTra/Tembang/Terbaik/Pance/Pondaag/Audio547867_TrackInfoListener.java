package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class Audio547867_TrackInfoListener implements TrackInfoCallback {
	final Audio547867 activity;
	final AudioItem item;

	Audio547867_TrackInfoListener(Audio547867 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is removed before the new fields are set and the info dialog is shown.
		activity.removeDialog(Audio547867.DIALOG_GET_TRACK_INFO_ID);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty. Title and description always come
		// from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoView();
		activity.showDialog(Audio547867.DIALOG_TRACK_INFO_ID);
	}
}
