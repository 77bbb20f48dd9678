/*
 * Fills the owner's track-info fields from a lookup result for one item. It then swaps dialog 3
 * for dialog 2, so the fields are set before that dialog is shown.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206048$17 implements TrackInfoCallback {
	final Audio206048 owner;
	final AudioItem item;

	Audio206048$17(Audio206048 audio206048, AudioItem paramAudioItem) {
		this.owner = audio206048;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.owner.removeDialog(3);
		Audio206048.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result still gives a dialog that shows the item's title and URL, with artist,
		// album and genre blank.
		if (paramTrackInfo != null) {
			this.owner.trackInfoArtist = paramTrackInfo.artist;
			this.owner.trackInfoAlbum = paramTrackInfo.album;
			this.owner.trackInfoGenre = paramTrackInfo.genre;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoGenre = "";
		}
		this.owner.trackInfoComment = "";
		this.owner.trackInfoUrl = this.item.url;
		Audio206048.access$5100(this.owner);
		// The flag is set before showDialog(2), so it is already true when the dialog is
		// requested.
		this.owner.trackInfoReady = true;
		Audio206048.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
