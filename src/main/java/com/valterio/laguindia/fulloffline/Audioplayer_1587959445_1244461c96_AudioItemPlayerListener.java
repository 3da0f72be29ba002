/*
 * Passes media fetch results for one AudioItem to the activity: a successful load goes to
 * onTrackFetched, and only for error codes -3 and -1 is the message kept in fetchErrorMessage.
 */
package com.valterio.laguindia.fulloffline;

final class Audioplayer_1587959445_1244461c96_AudioItemPlayerListener implements
		MediaFetcher.FetchListener {
	final Audioplayer_Activity owner;
	final AudioItem item;

	Audioplayer_1587959445_1244461c96_AudioItemPlayerListener(
			Audioplayer_Activity activity,
			AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public void onError(String message, int code) {
		if ((code == -3) || (code == -1)) owner.fetchErrorMessage = message;
	}

	@Override
	public void onLoaded(TrackResult result) {
		owner.onTrackFetched(item, result);
	}
}
