/*
 * Receives the result of a stream metadata task for one audio item and hands successful metadata
 * to the activity's static handler, keeping the item it was created with.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227556$15 implements StreamMetadataTask.ResultListener {

    final Audio227556 activity;
    final AudioItem audioItem;

    Audio227556$15(Audio227556 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio227556.onTrackInfoLoaded(this.activity, this.audioItem, metadata);
    }

    @Override
    public final void onMetadataError(String url, int code) {
        // Only codes -1 and -3 store the failing URL in lastBadHtml; any other error code is
        // ignored.
        switch (code) {
            case (-1):
            case (-3):
                this.activity.lastBadHtml = url;
                break;
        }
    }

}
