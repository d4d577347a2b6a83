package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

// callback that passes the loaded data for an item back to the host activity
final class Audio547872LoadCallback implements TrackResolver.AudioLoadCallback {
	/**
	 * Both references are fixed at creation, so results always go to this item and owner.
	 */
	final Audio547872 owner;
	final AudioItem item;

	Audio547872LoadCallback(Audio547872 owner, AudioItem item) {
		this.owner  = owner;
		this.item   = item;
	}

	@Override
	public final void onAudioLoaded(AudioLoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onAudioLoadError(String uri, int errorCode) { 
		// keep the uri for a bad status page or a failed connection
		if ((errorCode == TrackResolver.ERROR_BAD_PAGE) || (errorCode == TrackResolver.ERROR_CONNECTION)) {
			// Any other code leaves the previously stored lastBadUri unchanged.
			owner.lastBadUri = uri;
		}
	}
}
