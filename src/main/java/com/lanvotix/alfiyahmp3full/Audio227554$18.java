/*
 * Removes dialog 3 on the captured Audio227554 and shows a toast with the unable_to_get_track_info
 * text.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio227554$18 implements Runnable {
	Audio227554$18(Audio227554 audio227554) {
		super();
		this$0 = audio227554;
	}

	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio227554 this$0;
}
