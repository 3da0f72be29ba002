/*
 * When a track info request fails, removes dialog 3 from the owning activity and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.valterio.laguindia.fulloffline;

import android.widget.Toast;

final class Audioplayer_1587959445_1244461c96_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_Activity owner;

	Audioplayer_1587959445_1244461c96_TrackInfoErrorRunnable(
			Audioplayer_Activity activity) {
		owner = activity;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
