package com.valterio.laguindia.fulloffline;

/**
 * Forwards fetch results for one item to the activity, and records the status message only for
 * selected codes.
 */
final class Audioplayer_1587959433_ce88cf44c6$16 implements TrackFetcher.FetchListener {
    final AudioItem audioItem;
    final Audioplayer_1587959433_ce88cf44c6 outer;

    Audioplayer_1587959433_ce88cf44c6$16(final Audioplayer_1587959433_ce88cf44c6 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        Audioplayer_1587959433_ce88cf44c6.access$2900(this.outer, this.audioItem, trackResult);
    }

    @Override
    public final void onStatus(final String s, final int n) {
        // only codes -3 and -1 keep the message
        if (n != -3 && n != -1) {
            return;
        }
        this.outer.fetchMessage = s;
    }
}
