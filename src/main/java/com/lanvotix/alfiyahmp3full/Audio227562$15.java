/*
 * Receives a StreamMetadataTask result for one AudioItem: metadata goes to the outer
 * showTrackInfo, and the error text is kept in lastBadHtml only for codes -3 and -1, with other
 * codes ignored.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227562$15
        implements StreamMetadataTask.ResultListener {
    final Audio227562 outer;
    final AudioItem item;

    Audio227562$15(Audio227562 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String error, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = error;
        }
    }
}
