/*
 * Routes the outcome of a TrackInfoRequest for one AudioItem back to the Audio227558 activity: a
 * result goes to showTrackInfo together with the item, and an error only stores the returned text
 * in lastBadHtml.
 */
package com.lanvotix.alfiyahmp3full;

final class AudioLoadListener implements TrackInfoRequest.ItemCallback {
    final Audio227558 activity;
    final AudioItem item;

    AudioLoadListener(Audio227558 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only the response codes -3 and -1 keep the returned text
        switch (responseCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            default:
                return;
        }
    }
}
