/*
 * Fetch listener bound to one audio item. On success it passes that item and the track result to
 * the activity, and on some errors it stores the message in the activity's fetchErrorMessage.
 */
package com.valterio.laguindia.fulloffline;

final class Audioplayer_1587959433_ce88cf44c6_AudioItemPlayerListener implements MediaFetcher.FetchListener {
    final AudioItem audioItem;
    final Audioplayer_Activity outer;

    Audioplayer_1587959433_ce88cf44c6_AudioItemPlayerListener(final Audioplayer_Activity outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final TrackResult trackResult) {
        this.outer.onTrackFetched(this.audioItem, trackResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // only codes -3 and -1 keep the message
        if (code != -3 && code != -1) {
            return;
        }
        // Other codes leave any message stored earlier unchanged.
        this.outer.fetchErrorMessage = message;
    }
}
