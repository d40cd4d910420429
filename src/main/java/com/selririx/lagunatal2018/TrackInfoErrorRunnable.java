/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.selririx.lagunatal2018;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio447750 owner;

	TrackInfoErrorRunnable(Audio447750 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
