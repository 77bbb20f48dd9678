/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio227563$18 implements Runnable
{
	final Audio227563 this$0;

	Audio227563$18(final Audio227563 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
