package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and tells the user that track info could not be obtained.
 */
final class Audio206048$19 implements Runnable {
	final Audio206048 owner;

	Audio206048$19(Audio206048 audio206048) {
		this.owner = audio206048;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
