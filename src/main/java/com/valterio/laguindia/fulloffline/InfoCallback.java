package com.valterio.laguindia.fulloffline;

/**
 * Takes a track's info on the UI thread; info is null when there is none.
 */
interface InfoCallback {
    void onInfo(TrackInfo info);
}
