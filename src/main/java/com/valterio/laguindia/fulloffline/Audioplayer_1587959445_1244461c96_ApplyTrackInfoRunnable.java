package com.valterio.laguindia.fulloffline;

/**
 * Fallback used when track info cannot be fetched: shows the info dialog with only the item's
 * title and description.
 */
final class Audioplayer_1587959445_1244461c96_ApplyTrackInfoRunnable implements Runnable {
	final com.valterio.laguindia.fulloffline.Audioplayer_Activity owner;
	final AudioItem val$item;

	Audioplayer_1587959445_1244461c96_ApplyTrackInfoRunnable(
			com.valterio.laguindia.fulloffline.Audioplayer_Activity activity,
			AudioItem item) {
		owner = activity;
		val$item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.onInfoRequestFinished();
		owner.prepareInfoDialog();
		// Unlike the info callback, prepareInfoDialog runs here before the fields are filled and the
		// loaded flag is set.
		owner.infoTitle = val$item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = val$item.description;
		owner.applyTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
