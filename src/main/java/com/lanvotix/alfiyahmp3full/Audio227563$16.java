/*
 * Handles track info for one AudioItem: it removes dialog 3, fills the owner's trackInfo fields
 * from the info and the item, then shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

// Here with the callback the showing dialog opens
final class Audio227563$16 implements InfoCallback
{
	final Audio227563 this$0;
	final AudioItem item;

	Audio227563$16(final Audio227563 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio227563.access$4600(this$0);
		this$0.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path, whatever the info holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.item.description;
		Audio227563.access$4400(this$0);
		this$0.showingTrackInfo = true;
		Audio227563.access$4800(this$0);
		this$0.showDialog(2);
	}
}
