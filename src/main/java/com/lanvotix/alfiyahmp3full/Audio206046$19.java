/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio206046$19
	implements Runnable
{
	final Audio206046 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio206046$19(Audio206046 audio_206046)
	{
		owner = audio_206046;
	}
}
