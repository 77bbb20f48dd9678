/*
 * Removes dialog 3 from the owner, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio227585 owner;
	
	TrackInfoErrorRunnable(Audio227585 player) {
		owner = player;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
