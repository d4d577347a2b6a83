package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class Audio547867_AudioLoadListener implements TrackResolver.AudioLoadCallback {
	final Audio547867 activity;
	final AudioItem item;

	Audio547867_AudioLoadListener(Audio547867 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onAudioLoaded(AudioLoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onAudioLoadError(String uri, int errorCode) {
		// Only a bad page or a failed connection records the URI. Other errors are ignored here.
		if (errorCode == TrackResolver.ERROR_BAD_PAGE || errorCode == TrackResolver.ERROR_CONNECTION) {
			activity.lastBadUri = uri;
		}
	}
}
