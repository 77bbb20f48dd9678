/*
 * A Runnable that fills Audio227589's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class ShowBasicInfoTask implements Runnable {
    final Audio227589 outer;
    final AudioItem item;

    ShowBasicInfoTask(Audio227589 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.scrollTrackInfoToTop();
        // It never reads TrackMetadata, so only the item's title and description appear in the
        // dialog.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
