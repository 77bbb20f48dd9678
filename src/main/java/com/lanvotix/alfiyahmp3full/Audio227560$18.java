/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio227560$18
	implements Runnable
{

	final Audio227560 this$0;

	Audio227560$18(Audio227560 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, com.lanvotix.alfiyahmp3full.R.string.unable_to_get_track_info, 1).show();
	}
}
