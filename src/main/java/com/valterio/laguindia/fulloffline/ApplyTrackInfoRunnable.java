/*
 * Runnable that closes dialog 3, fills the owner activity's info fields with the item's title and
 * description and empty artist, album, genre and comment, applies them, marks the info as shown
 * and opens dialog 2.
 */
package com.valterio.laguindia.fulloffline;

final class ApplyTrackInfoRunnable
        implements Runnable {
    final Audioplayer_Activity owner;
    final AudioItem item;

    ApplyTrackInfoRunnable(Audioplayer_Activity p, AudioItem t) {
        owner = p;
        item = t;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.onInfoRequestFinished();
        owner.prepareInfoDialog();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;

        owner.applyTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
