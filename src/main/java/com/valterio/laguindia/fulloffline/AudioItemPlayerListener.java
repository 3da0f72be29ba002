/*
 * Fetch listener that binds one item to the activity: a loaded result goes to onTrackFetched with
 * that item, while errors only record their message.
 */
package com.valterio.laguindia.fulloffline;

final class AudioItemPlayerListener implements MediaFetcher.FetchListener {
    final Audioplayer_Activity owner;
    final AudioItem item;

    AudioItemPlayerListener(Audioplayer_Activity p, AudioItem t) {
        owner = p;
        item = t;
    }

    @Override
    public final void onLoaded(TrackResult result) {
        owner.onTrackFetched(item, result);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only codes -3 and -1 keep their message in fetchErrorMessage; any other error code is
        // dropped here.
        if (code == -3 || code == -1) {
            owner.fetchErrorMessage = msg;
        }
    }
}
