/*
 * When a track info request for one AudioItem completes, fills the activity's info fields and then
 * swaps dialog 3 for dialog 2. Title and description always come from the item. Artist, album and
 * genre come from trackInfo, or are blank when it is null, and the comment is always blank.
 */
package com.valterio.laguindia.fulloffline;

final class Audioplayer_1587959445_1244461c96_TrackInfoCallback implements InfoCallback {
	final Audioplayer_Activity owner;
	final AudioItem item;

	Audioplayer_1587959445_1244461c96_TrackInfoCallback(
			Audioplayer_Activity activity,
			AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public void onInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.onInfoRequestFinished();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.applyTrackInfo();
		// Set before prepareInfoDialog runs so that call sees the info as loaded.
		owner.trackInfoShown = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}
}
