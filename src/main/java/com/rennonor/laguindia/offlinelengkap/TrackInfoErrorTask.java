/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio625579 owner;

	TrackInfoErrorTask(Audio625579 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
