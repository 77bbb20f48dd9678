/*
 * Shows dialog 2 for the captured item with only its title and description, leaving artist, album,
 * year and shoutcast empty.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227554$17 implements Runnable {
	Audio227554$17(Audio227554 audio227554, AudioItem audioitem) {
		super();
		this$0 = audio227554;
		item = audioitem;
	}

	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		// Called before the fields are filled, whereas Audio227554$16 calls it after
		// refreshInfoViews.
		this$0.updateInfoDisplay();
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = item.description;
		this$0.refreshInfoViews();
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}

	final Audio227554 this$0;
	final AudioItem item;
}
