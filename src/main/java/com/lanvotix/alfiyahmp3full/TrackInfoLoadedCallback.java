/*
 * Completes a track information request for one AudioItem. It closes the loading dialog, fills the
 * owner's track fields from the item and the returned TrackInfo, then refreshes the view and opens
 * the display dialog.
 */
package com.lanvotix.alfiyahmp3full;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio227582 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio227582 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // 3: track info loading dialog
        owner.removeDialog(3);

        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left unset.
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist =
                    owner.trackInfoAlbum =
                            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoMenu();
        // 2: track info display dialog
        owner.showDialog(2);
    }
}
