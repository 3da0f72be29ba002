/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast, without touching any of the info fields.
 */
package com.valterio.laguindia.fulloffline;

import android.widget.Toast;

final class Audioplayer_1587959433_ce88cf44c6_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_Activity outer;

    Audioplayer_1587959433_ce88cf44c6_TrackInfoErrorRunnable(final Audioplayer_Activity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
