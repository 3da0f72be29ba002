package com.valterio.laguindia.fulloffline;

/**
 * Like the info callback, but with no metadata: only title and location are filled in.
 */
final class Audioplayer_1587959433_ce88cf44c6$18 implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1587959433_ce88cf44c6 outer;

    Audioplayer_1587959433_ce88cf44c6$18(final Audioplayer_1587959433_ce88cf44c6 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1587959433_ce88cf44c6.access$4500(this.outer);
        // This access call runs before the fields are set here, whereas in the info callback it
        // runs after.
        Audioplayer_1587959433_ce88cf44c6.access$4700(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        final Audioplayer_1587959433_ce88cf44c6 activity = this.outer;
        final String empty = "";
        activity.infoArtist = empty;
        this.outer.infoAlbum = empty;
        this.outer.infoGenre = empty;
        this.outer.infoComment = empty;
        this.outer.infoLocation = this.audioItem.location;
        Audioplayer_1587959433_ce88cf44c6.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
