/*
 * Takes a track info result, removes dialog 3, clears the activity's track info task, fills the
 * mTrackInfo fields from the item and the result, then prepares and shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227588$16 implements InfoCallback {
	final Audio227588 this$0;
	final AudioItem val$item;

	Audio227588$16(Audio227588 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audio227588.clearTrackInfoTask(this.this$0);
		this.this$0.mTrackInfoTitle = this.val$item.title;
		// With a null info the artist, album and year fields get empty strings, so none of them is
		// left null or holding a previous track's values.
		if (info != null) {
			this.this$0.mTrackInfoArtist = info.artist;
			this.this$0.mTrackInfoAlbum = info.album;
			this.this$0.mTrackInfoYear = info.year;
		} else {
			this.this$0.mTrackInfoArtist = "";
			this.this$0.mTrackInfoAlbum = "";
			this.this$0.mTrackInfoYear = "";
		}
		this.this$0.mTrackInfoShoutcast = "";
		this.this$0.mTrackInfoDescription = this.val$item.description;
		Audio227588.updateTrackInfo(this.this$0);
		this.this$0.mShowingTrackInfo = true;
		Audio227588.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
