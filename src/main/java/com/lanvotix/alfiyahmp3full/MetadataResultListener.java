/*
 * Receives the result of a metadata request for one AudioItem. A result is handed, together with
 * the item, to the owner's showTrackInfo. An error with code -3 or -1 records the returned text in
 * owner.lastBadHtml.
 */
package com.lanvotix.alfiyahmp3full;

final class MetadataResultListener implements ResultListener {

    final Audio227582 owner;
    final AudioItem item;

    MetadataResultListener(Audio227582 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String httpResult, int errorCode) {
        // only these error codes keep the returned text
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = httpResult;
                break;
        }
    }
}
