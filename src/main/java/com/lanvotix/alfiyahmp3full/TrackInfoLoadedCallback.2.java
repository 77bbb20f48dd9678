/*
 * A listener that fills Audio227589's track-info fields from the item's title and description and
 * from the metadata's artist, album and year. It then refreshes the view, scrolls it to the top
 * and swaps dialog 3 for dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class TrackInfoLoadedCallback
    implements TrackInfoTask.Listener
{
    final Audio227589 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio227589 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still opens the dialog, with the same blank artist, album and year that
        // ShowBasicInfoTask sets.
        if(info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The view is refreshed before showDialog, so the dialog opens with the new values.
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.scrollTrackInfoToTop();
        outer.showDialog(2);
    }

}
