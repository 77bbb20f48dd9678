/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio227588$18 implements Runnable {
	final Audio227588 this$0;

	Audio227588$18(Audio227588 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
