package com.valterio.laguindia.fulloffline;

/**
 * Like the info callback, but with no metadata: only title and description are filled in.
 */
final class Audioplayer_1587959433_ce88cf44c6_ApplyTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_Activity outer;

    Audioplayer_1587959433_ce88cf44c6_ApplyTrackInfoRunnable(final Audioplayer_Activity outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Clears the fetcher, so cancelling dialog 3 later has nothing to cancel.
        this.outer.onInfoRequestFinished();
        // prepareInfoDialog runs before the fields are set here, whereas in the info callback it
        // runs after.
        this.outer.prepareInfoDialog();
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        // The text still comes out current, because dialog 2 reads infoText only when
        // showDialog(2) recreates it.
        this.outer.applyTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
