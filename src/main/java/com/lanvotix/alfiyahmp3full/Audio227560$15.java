/*
 * Forwards a track lookup result for the captured AudioItem to Audio227560.showTrackInfo; on error
 * codes -3 or -1 it keeps the error text in lastBad7Html and ignores other codes.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227560$15
	implements TrackLookup.ResultListener
{

	final Audio227560 this$0;
	final AudioItem val$audioItem;

	Audio227560$15(Audio227560 audio, AudioItem item)
	{
		this$0 = audio;
		val$audioItem = item;
	}

	@Override
	public final void onTrackLookupResult(TrackMetadata trackmetadata)
	{
		Audio227560.showTrackInfo(this$0, val$audioItem, trackmetadata);
	}

	@Override
	public final void onTrackInfoError(String s, int i)
	{
		switch(i)
		{
		default:
			return;

		case -3:
		case -1:
			this$0.lastBad7Html = s;
			break;
		}
	}
}
