/*
 * When metadata arrives, refills the info fields of the captured Audio227554 from the item and the
 * metadata, then removes dialog 3 and shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227554$16 implements TrackInfoTask.Listener {
	Audio227554$16(Audio227554 audio227554, AudioItem audioitem) {
		super();
		this$0 = audio227554;
		item = audioitem;
	}

	public final void onTrackInfo(final TrackMetadata trackInfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year rather than keeping earlier values. Title
		// and description always come from the item.
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = item.description;
		this$0.refreshInfoViews();
		this$0.showingInfo = true;
		this$0.updateInfoDisplay();
		this$0.showDialog(2);
	}

	final Audio227554 this$0;
	final AudioItem item;
}
