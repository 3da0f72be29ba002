/*
 * Info callback that closes dialog 3 and fills the owner activity's info fields: title and
 * description from the item, artist, album and genre from the result (or empty strings when it is
 * null), and an empty comment.
 */
package com.valterio.laguindia.fulloffline;

final class TrackInfoCallback implements InfoCallback {
    final Audioplayer_Activity owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_Activity p, AudioItem t) {
        owner = p;
        item = t;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.onInfoRequestFinished();
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfo();
        owner.trackInfoShown = true;
        // Unlike ApplyTrackInfoRunnable, the dialog is prepared only after the fields are set and
        // applied, just before dialog 2 is shown.
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }
}
