/*
 * Track-info callback for one audio item. It closes dialog 3, ends the info request, and fills the
 * activity's info fields. Title and description come from the item, and artist, album and genre
 * come from the TrackInfo, or are blank when it is null. It then applies the info and shows dialog
 * 2.
 */
package com.valterio.laguindia.fulloffline;

final class Audioplayer_1587959433_ce88cf44c6_TrackInfoCallback implements InfoCallback {
    final AudioItem audioItem;
    final Audioplayer_Activity outer;

    Audioplayer_1587959433_ce88cf44c6_TrackInfoCallback(final Audioplayer_Activity outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.onInfoRequestFinished();
        this.outer.infoTitle = this.audioItem.title;
        // A null TrackInfo is treated like an empty one: artist, album and genre are blank, but
        // the title and description still come from the item.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        this.outer.applyTrackInfo();
        this.outer.trackInfoShown = true;
        // Here prepareInfoDialog runs after the fields have been filled.
        this.outer.prepareInfoDialog();
        this.outer.showDialog(2);
    }
}
