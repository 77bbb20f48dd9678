/*
 * Handles track info for one AudioItem on the outer screen. It removes dialog 3, stops the refresh
 * progress and fills the trackInfo fields from trackInfo and the item. It then prepares the view,
 * marks track info as shown, refreshes the list and opens dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227562$16
        implements TrackInfoCallback {
    final Audio227562 outer;
    final AudioItem item;

    Audio227562$16(Audio227562 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopRefreshProgress();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshList();
        outer.showDialog(2);
    }
}
