package com.lanvotix.alfiyahmp3full;

/**
 * Each instance is bound to one owner and one item, so results are applied to the item that
 * requested them.
 */
final class TrackInfoListener implements TrackInfoFetcher.ItemCallback {
	
	final Audio227585 owner;
    final AudioItem item;
    
    TrackInfoListener(Audio227585 player, AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }
    
    @Override
    public final void a(FetchedTrackInfo trackInfo) {
        owner.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void a(String unparseablePage, int errorCode) {
        // Only codes -3 and -1 keep the unparsed page in owner.mLastBadHtml. Others are dropped.
        switch (errorCode) {
            case -3:
            case -1:
                owner.mLastBadHtml = unparseablePage;
                return;
            case -2:
            default:
                return;
        }
    }
}
