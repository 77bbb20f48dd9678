/*
 * Callback for loaded track info: it closes dialog 3 and hides the loading state, copies the
 * item's title and description into the owner's track-info fields, and adds artist, album and year
 * from the result, or empty strings if the result is null. It then saves preferences and shows
 * dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206050$17 implements InfoCallback {
	final Audio206050 owner;
	final AudioItem item;
	Audio206050$17(Audio206050 audio206050, AudioItem audioitem)
	{
  
	  super();
	  owner = audio206050;
	  item = audioitem;
	}
        @Override
        public final void onInfoLoaded(TrackInfo trackinfo)
    {
        
		owner.removeDialog(3);
		owner.hideLoadingState();
		
		owner.trackInfoTitle=item.title;
		
		if (trackinfo!=null)
		{
		   
			owner.trackInfoArtist=trackinfo.artist;
			owner.trackInfoAlbum=trackinfo.album;
			owner.trackInfoYear=trackinfo.year;
		} else {
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}	
		
		// Always cleared, whether or not track info arrived.
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		
		owner.showRefreshItem();
		owner.showingTrackInfo=true;
		owner.savePreferences();
		owner.showDialog(2);
    
    }
}
