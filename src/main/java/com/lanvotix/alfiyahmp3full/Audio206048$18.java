/*
 * Runnable that fills the owner's track-info fields with only the item's title and URL, leaving
 * the rest empty, then shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206048$18 implements Runnable {
	final Audio206048 owner;
	final AudioItem item;

	Audio206048$18(Audio206048 audio206048, AudioItem paramAudioItem) {
		this.owner = audio206048;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio206048.access$5300(this.owner);
		// Unlike the callback path, access$5500 runs here before the fields are filled rather than
		// after.
		Audio206048.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoGenre = "";
		this.owner.trackInfoComment = "";
		this.owner.trackInfoUrl = this.item.url;
		Audio206048.access$5100(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
