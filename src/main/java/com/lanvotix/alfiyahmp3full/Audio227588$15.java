/*
 * Passes stream info for one item to the activity's showItemInfo, and on an error keeps the
 * message in the activity's mStreamErrorMessage.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227588$15 implements StreamInfoTask.ItemCallback {
	final Audio227588 this$0;
	final AudioItem val$item;
	
	Audio227588$15(Audio227588 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onInfo(TrackInfo2 info) {
		this.this$0.showItemInfo(this.val$item, info);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 store the message; any other code is ignored, so
		// mStreamErrorMessage keeps its earlier value.
		switch (code) {
		default:
			break;
		case -1:
			this.this$0.mStreamErrorMessage = message;
			break;
		
		case -3:
			this.this$0.mStreamErrorMessage = message;
			break;
		}
	}
}
