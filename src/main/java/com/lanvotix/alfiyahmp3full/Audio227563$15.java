/*
 * Callback for a StreamInfoTask on one AudioItem: track info is forwarded with that item to
 * Audio227563.access$2700, and an error's text is kept on the owning Audio227563 only for codes -3
 * and -1.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227563$15 implements StreamInfoTask.ItemCallback
{
	final Audio227563 this$0;
	final AudioItem item;

	Audio227563$15(final Audio227563 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo2) {
		Audio227563.access$2700(this$0, this.item, trackInfo2);
	}

	@Override
	public final void onError(final String lastBad7Html, final int code) {
		// Any other error code leaves lastBad7Html as it was.
		if (code == -3 || code == -1) {
			this$0.lastBad7Html = lastBad7Html;
		}
	}
}
