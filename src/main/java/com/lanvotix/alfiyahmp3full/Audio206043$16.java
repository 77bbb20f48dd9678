/*
 * Callback for loaded track info of one AudioItem: it closes dialog 3, fills the owner's
 * track-info fields from the result and the item, refreshes the views and then shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206043$16 implements TrackInfoCallback {
    final Audio206043 owner;
    final AudioItem item;

    Audio206043$16(Audio206043 pOwner, AudioItem pItem) {
        this.owner = pOwner;
        this.item = pItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo pTrackInfo) {
        this.owner.removeDialog(3);
        Audio206043.dismissTrackInfoLoading(this.owner);

        this.owner.cacheTask = this.item.cacheKey;

        // A null result leaves empty strings instead of values from an earlier track; the album is
        // always cleared and the artist always comes from the item.
        if (pTrackInfo != null) {
            this.owner.trackInfoScrollY = pTrackInfo.scrollY;
            this.owner.trackInfoView = pTrackInfo.view;
            this.owner.trackInfoTitle = pTrackInfo.title;
        } else {
            this.owner.trackInfoScrollY = "";
            this.owner.trackInfoView = "";
            this.owner.trackInfoTitle = "";
        }
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = this.item.artist;

        Audio206043.updateTrackInfoViews(this.owner);

        this.owner.showingTrackInfo = true;
        Audio206043.resetTrackInfoState(this.owner);
        this.owner.showDialog(2);
    }
}
