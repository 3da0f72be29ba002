package com.valterio.laguindia.fulloffline;

/**
 * Fallback used when track info cannot be fetched: shows the info dialog with only the item's
 * title and description.
 */
final class Audioplayer_1587959445_1244461c96_ApplyTrackInfoRunnable implements Runnable {
	final Audioplayer_Activity owner;
	final AudioItem item;

	Audioplayer_1587959445_1244461c96_ApplyTrackInfoRunnable(
			Audioplayer_Activity activity,
			AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		// Clears the fetcher, so a later cancel of dialog 3 has nothing to cancel.
		owner.onInfoRequestFinished();
		owner.prepareInfoDialog();
		// Unlike the info callback, prepareInfoDialog runs here before the fields are filled and the
		// loaded flag is set.
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		// The text is still current, because dialog 2 reads infoText only when showDialog(2)
		// recreates it.
		owner.applyTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
