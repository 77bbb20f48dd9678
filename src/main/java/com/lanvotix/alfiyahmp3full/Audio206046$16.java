/*
 * Listener for a track metadata fetch that passes the result and its stored item to the owner's
 * track-info dialog.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206046$16
	implements TrackMetadataFetcher.ResultListener
{
	final Audio206046 owner;
	final AudioItem item;

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		owner.showTrackInfoDialog(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message in lastBadHtml; any other code is ignored.
		switch (i)
		{
			case -3:
			case -1:
				owner.lastBadHtml = s;
				break;
		}
	}

	Audio206046$16(Audio206046 audio_206046, AudioItem audioitem)
	{
		owner = audio_206046;
		item = audioitem;
	}
}
