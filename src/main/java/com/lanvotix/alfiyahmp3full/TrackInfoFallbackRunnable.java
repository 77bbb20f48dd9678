/*
 * Shows the track information dialog for one AudioItem without fetched details. It closes the
 * loading dialog, clears the owner's track fields, fills only the title and description from the
 * item, blanks the rest and opens the display dialog.
 */
package com.lanvotix.alfiyahmp3full;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio227582 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio227582 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info loading dialog
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoMenu();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
                owner.trackInfoAlbum =
                        owner.trackInfoYear =
                                owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Refreshed only after every field is assigned, so the view shows these values.
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        // 2: track info display dialog
        owner.showDialog(2);
    }
}
