/*
 * When metadata arrives, removes dialog 3, fills the owner's track-info fields from the item and
 * the metadata, refreshes the display and shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class TrackInfoReadyCallback implements TrackInfoTask.Listener {
	
	final Audio227585 owner;
	
    final AudioItem item;

    TrackInfoReadyCallback(Audio227585 player,AudioItem audioItem) {
    	owner = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        owner.mTrackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // the title and description still come from the item.
        if (trackInfo != null) {
            owner.mTrackInfoArtist = trackInfo.artist;
            owner.mTrackInfoAlbum = trackInfo.album;
            owner.mTrackInfoYear = trackInfo.year;
        } else {
            owner.mTrackInfoArtist = "";
            owner.mTrackInfoAlbum = "";
            owner.mTrackInfoYear = "";
        }
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.mShowingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
