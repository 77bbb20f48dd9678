/*
 * Runnable that shows the track info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227560$17
	implements Runnable
{

	final Audio227560 this$0;
	final AudioItem val$audioItem;

	Audio227560$17(Audio227560 audio, AudioItem item)
	{
		this$0 = audio;
		val$audioItem = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio227560.dismissTrackInfoProgress(this$0);
		// Here the state is reset before the fields are filled, whereas the TrackInfoCallback path
		// resets after setting showingTrackInfo.
		Audio227560.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audio227560.prepareTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
