/*
 * Shows track info for one AudioItem without looked-up details: it removes dialog 3, clears
 * artist, album, year and shoutcast, keeps the item's title and description, and opens dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227562$17
        implements Runnable {
    final Audio227562 outer;
    final AudioItem item;

    Audio227562$17(Audio227562 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopRefreshProgress();
        // Here the list is refreshed before the fields change and before showingTrackInfo is set.
        outer.refreshList();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
