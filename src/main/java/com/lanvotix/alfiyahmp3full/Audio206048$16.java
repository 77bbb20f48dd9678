/*
 * Passes stream metadata for one item to its owner and keeps some status messages in the owner's
 * streamMessage field.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206048$16 implements StreamMetadataTask.ResultListener {
	final Audio206048 owner;
	final AudioItem item;

	Audio206048$16(Audio206048 audio206048, AudioItem paramAudioItem) {
		this.owner = audio206048;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata paramTrackMetadata) {
		Audio206048.access$3300(this.owner, this.item, paramTrackMetadata);
	}

	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Only codes -3 and -1 leave the switch and store the message. Any other code returns
		// early, so for example onStatus("x", 0) changes nothing.
		switch (paramInt) {
		default:
			return;
		case -3:
		case -1:
		}
		this.owner.streamMessage = paramString;
	}
}
