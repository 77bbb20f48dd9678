/*
 * Passes the TrackMetadata from a TrackInfoTask, together with the AudioItem it was requested for,
 * to Audio227589.showTrackInfo.
 */
package com.lanvotix.alfiyahmp3full;

final class ItemInfoCallback implements TrackInfoTask.Listener
{
    final Audio227589 outer;
    final AudioItem item;

    ItemInfoCallback(Audio227589 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info)
    {
        outer.showTrackInfo(item, info);
    }
}
