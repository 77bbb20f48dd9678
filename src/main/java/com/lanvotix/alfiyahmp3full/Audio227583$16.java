/*
 * Fills the track info fields of an Audio227583 for one AudioItem, removes dialog 3 and then shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from
 * trackInfo, or are set to empty strings when it is null, and the Shoutcast field is always
 * cleared.
 */
package com.lanvotix.alfiyahmp3full;

/**Called when track info retrieval completes.
 */
final class Audio227583$16 implements TrackInfoCallback
{
	final Audio227583 audio;
	final AudioItem item;

	Audio227583$16(final Audio227583 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		Audio227583.access$4600(this.audio);
		this.audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		Audio227583.access$4400(this.audio);
		this.audio.showingTrackInfo = true;
		Audio227583.access$4800(this.audio);
		this.audio.showDialog(2);
	}
}
