/*
 * Removes dialog 3 from the given Audio227583 and shows a long toast built from the
 * unable_to_get_track_info string resource.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

/**Called when track info retrieval fails.
 */
final class Audio227583$18 implements Runnable
{
	final Audio227583 audio;

	Audio227583$18(final Audio227583 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
