/*
 * Replaces the progress dialog with the track-info dialog, filling only title and description from
 * the item and clearing artist, album, year and shoutcast fields. It calls Activity dialog
 * methods, so it has to run on the UI thread.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class Audio547867_ShowTrackInfoTask implements Runnable {
	final Audio547867 activity;
	final AudioItem item;

	Audio547867_ShowTrackInfoTask(Audio547867 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio547867.DIALOG_GET_TRACK_INFO_ID);
		activity.resetTrackInfo();
		activity.refreshTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio547867.DIALOG_TRACK_INFO_ID);
	}
}
