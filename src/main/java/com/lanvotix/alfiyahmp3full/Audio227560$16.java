/*
 * Fills the owning Audio227560's track info fields once a TrackInfo arrives. The captured item
 * supplies the title and description, and the trackinfo supplies artist, album and year, or empty
 * strings when it is null. It removes dialog 3 and the progress indicator first, then prepares and
 * shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227560$16
	implements TrackInfoCallback
{

	final Audio227560 this$0;
	final AudioItem val$audioItem;

	Audio227560$16(Audio227560 audio, AudioItem item)
	{
		this$0 = audio;
		val$audioItem = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio227560.dismissTrackInfoProgress(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audio227560.prepareTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		Audio227560.resetTrackInfoState(this$0);
		this$0.showDialog(2);
	}
}
