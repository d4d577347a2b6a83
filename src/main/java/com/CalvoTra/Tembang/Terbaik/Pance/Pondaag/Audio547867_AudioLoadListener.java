package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

final class Audio547867_AudioLoadListener implements TrackResolver.AudioLoadCallback {
	final Audio547867 activity;
	final AudioItem itm;

	Audio547867_AudioLoadListener(Audio547867 activity, AudioItem item) {
		this.activity = activity;
		itm = item;
	}

	@Override
	public final void onAudioLoaded(AudioLoadResult result) {
		activity.showTrackInfo(itm, result);
	}

	@Override
	public final void onAudioLoadError(String url, int response_code) {
		// Only response codes -3 and -1 record the URL. Other error codes are ignored here.
		if (response_code == -3 || response_code == -1) {
			activity.lastBadHtml = url;
		}
	}
}
