/*
 * Callback that removes dialog 3, fills the owner's info fields from the loaded track info and the
 * stored item, then shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206046$17
	implements InfoCallback
{
	final Audio206046 owner;
	final AudioItem item;

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearPendingInfo();
		owner.infoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// Shoutcast is always cleared here.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateInfoFields();
		owner.showingTrackInfo = true;
		owner.dismissInfoCallbacks();
		owner.showDialog(2);
	}

	Audio206046$17(Audio206046 audio_206046, AudioItem audioitem)
	{
		owner = audio_206046;
		item = audioitem;
	}
}
