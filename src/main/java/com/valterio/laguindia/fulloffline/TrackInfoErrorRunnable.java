/*
 * Runnable for a failed track-info request that closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.valterio.laguindia.fulloffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_Activity owner;

    TrackInfoErrorRunnable(Audioplayer_Activity p) {
        owner = p;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
