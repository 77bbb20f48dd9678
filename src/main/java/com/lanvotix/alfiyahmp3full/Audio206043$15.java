/*
 * Receives the outcome of a StreamMetadataTask for one AudioItem and passes the metadata, with the
 * owner and item, to Audio206043.showTrackInfo.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206043$15 implements StreamMetadataTask.ResultListener {
    final Audio206043 owner;
    final AudioItem item;

    Audio206043$15(Audio206043 pOwner, AudioItem pItem) {
        this.owner = pOwner;
        this.item = pItem;
    }

    @Override
    public final void onResult(TrackMetadata pMetadata) {
        Audio206043.showTrackInfo(this.owner, this.item, pMetadata);
    }

    @Override
    public final void onFailure(String pReason, int pId) {
        // Only failure ids -3 and -1 keep the reason, as the owner's trackInfoDescription; any
        // other id is ignored.
        switch (pId) {
            case -3:
            case -1:
                this.owner.trackInfoDescription = pReason;
                break;
        }
    }
}
