/*
 * Listener that passes the track metadata it receives, together with the AudioItem captured at
 * construction, to showTrackInfo on its Audio227554.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227554$15 implements TrackInfoTask.Listener {
	Audio227554$15(Audio227554 audio227554, AudioItem audioitem) {
		super();
		this$0 = audio227554;
		item = audioitem;
	}

	public final void onTrackInfo(TrackMetadata trackinfo) {
		this$0.showTrackInfo(item, trackinfo);
	}

	final Audio227554 this$0;
	final AudioItem item;
}
