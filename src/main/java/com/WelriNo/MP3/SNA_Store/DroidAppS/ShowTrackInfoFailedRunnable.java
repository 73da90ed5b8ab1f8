/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.widget.Toast;

final class ShowTrackInfoFailedRunnable implements Runnable {

	final Audio45179 owner;

	ShowTrackInfoFailedRunnable(final Audio45179 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
