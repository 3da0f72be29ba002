package com.valterio.laguindia.fulloffline;

/**
 * Receives the result of a media fetch for one item and passes it on to the owning activity.
 */
final class Audioplayer_1587959445_1244461c96_AudioItemPlayerListener implements
		MediaFetcher.FetchListener {
	final com.valterio.laguindia.fulloffline.Audioplayer_Activity owner;
	final AudioItem val$item;

	Audioplayer_1587959445_1244461c96_AudioItemPlayerListener(
			com.valterio.laguindia.fulloffline.Audioplayer_Activity activity,
			AudioItem item) {
		owner = activity;
		val$item = item;
	}

	@Override
	public void onError(String message, int code) {
		// Only codes -3 and -1 record the message; other error codes are ignored here.
		if ((code == -3) || (code == -1)) owner.fetchErrorMessage = message;
	}

	@Override
	public void onLoaded(TrackResult result) {
		owner.onTrackFetched(val$item, result);
	}
}
