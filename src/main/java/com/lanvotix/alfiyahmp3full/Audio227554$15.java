package com.lanvotix.alfiyahmp3full;

final class Audio227554$15 implements StreamInfoTask.ItemCallback {
	Audio227554$15(Audio227554 audio227554, AudioItem audioitem) {
		super();
		this$0 = audio227554;
		item = audioitem;
	}

	/**
	 * Only statuses -3 and -1 keep the returned HTML in lastHtml. All other statuses are dropped.
	 */
	public final void a(final String html, final int status) {
		if (status == -3 || status == -1) {
			this$0.lastHtml = html;
			return;
		}
	}

	public final void a(TrackInfo2 trackinfo) {
		this$0.showTrackInfo(item, trackinfo);
	}

	final Audio227554 this$0;
	final AudioItem item;
}
