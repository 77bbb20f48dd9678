/*
 * Shows the track info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227588$17 implements Runnable {
	final Audio227588 this$0;
	final AudioItem val$item;

	Audio227588$17(Audio227588 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the task cleared first, in the same order as the callback in
		// Audio227588$16.
		this.this$0.removeDialog(3);
		Audio227588.clearTrackInfoTask(this.this$0);
		// Sets the same fields as the null-info path in Audio227588$16, before
		// prepareTrackInfoDialog and showDialog(2) use them.
		this.this$0.mTrackInfoTitle = this.val$item.title;
		this.this$0.mTrackInfoArtist = "";
		this.this$0.mTrackInfoAlbum = "";
		this.this$0.mTrackInfoYear = "";
		this.this$0.mTrackInfoShoutcast = "";
		this.this$0.mTrackInfoDescription = this.val$item.description;
		Audio227588.updateTrackInfo(this.this$0);
		this.this$0.mShowingTrackInfo = true;
		Audio227588.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
