/*
 * A fallback with no lookup result: it removes dialog 3, calls access$4600 and access$4800, and
 * takes only title and description from the item, leaving every other track info field empty.
 * Unlike the TrackInfo callback, access$4800 runs here before the fields are set and before
 * showingTrackInfo becomes true.
 */
package com.lanvotix.alfiyahmp3full;

/**Shows the track info dialog without looked-up details.
 */
final class Audio227583$17 implements Runnable
{
	final Audio227583 audio;
	final AudioItem item;

	Audio227583$17(final Audio227583 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio227583.access$4600(this.audio);
		Audio227583.access$4800(this.audio);
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		Audio227583.access$4400(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
