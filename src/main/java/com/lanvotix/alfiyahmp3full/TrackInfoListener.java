/*
 * Pairs an audio item with a TrackInfoTask listener, so the metadata it receives is passed to the
 * owner's onTrackInfoLoaded along with that item.
 */
package com.lanvotix.alfiyahmp3full;

final class TrackInfoListener implements TrackInfoTask.Listener {
	
	final Audio227585 owner;
    final AudioItem item;
    
    TrackInfoListener(Audio227585 player, AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        owner.onTrackInfoLoaded(item, trackInfo);
    }
}
