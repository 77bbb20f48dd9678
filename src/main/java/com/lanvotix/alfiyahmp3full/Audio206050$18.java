/*
 * Fallback runnable that closes dialog 3 and shows dialog 2 with only the item's title and
 * description, leaving artist, album, year and shoutcast fields empty.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206050$18 implements Runnable {
        final Audio206050 owner;
        final AudioItem item;
Audio206050$18(Audio206050 audio206050, AudioItem audioitem)
{
        
	super();
	owner = audio206050;
	item = audioitem;
}
    @Override
    public final void run()
    {
	                owner.removeDialog(3);
	                owner.hideLoadingState();
	                // Preferences are saved before the track-info fields and the showing flag
	                // change below.
	                owner.savePreferences();
	                owner.trackInfoTitle=item.title;
	                owner.trackInfoArtist="";
	                owner.trackInfoAlbum="";
	                owner.trackInfoYear="";
	                owner.trackInfoShoutcast="";
	                owner.trackInfoDescription=item.description;
	                owner.showRefreshItem();
	                owner.showingTrackInfo=true;
	                owner.showDialog(2);
    }
}
