/*
 * Fills the owner's track-info fields from the audio item's title and description only, blanking
 * artist, album, year and shoutcast, then refreshes the display and shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class ShowTrackInfoRunnable implements Runnable {
    
	final Audio227585 owner;
		
    final AudioItem item;

    ShowTrackInfoRunnable(Audio227585 player, AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        // Here the dialog is prepared before the fields are set, whereas TrackInfoReadyCallback
        // prepares it afterwards.
        owner.prepareTrackInfoDialog();
        owner.mTrackInfoTitle = item.title;
        owner.mTrackInfoArtist = "";
        owner.mTrackInfoAlbum = "";
        owner.mTrackInfoYear = "";
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.mShowingTrackInfo = true;
        owner.showDialog(2);
    }
}
