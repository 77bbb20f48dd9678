/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206046$18
	implements Runnable
{
	final Audio206046 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearPendingInfo();
		// Pending info callbacks are dismissed before the fields are set.
		owner.dismissInfoCallbacks();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio206046$18(Audio206046 audio_206046, AudioItem audioitem)
	{
		owner = audio_206046;
		item = audioitem;
	}
}
