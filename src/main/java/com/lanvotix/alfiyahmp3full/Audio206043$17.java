/*
 * Fills the owner's track-info fields for an item whose info isn't loaded: every field is blanked
 * except the artist, taken from the item, before dialog 2 is shown.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio206043$17 implements Runnable {
    final Audio206043 owner;
    final AudioItem item;

    Audio206043$17(Audio206043 pOwner, AudioItem pItem) {
        this.owner = pOwner;
        this.item = pItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio206043.dismissTrackInfoLoading(this.owner);

        // Unlike the loaded-info callback, the state is reset here before the fields are filled,
        // not after.
        Audio206043.resetTrackInfoState(this.owner);

        this.owner.cacheTask = this.item.cacheKey;
        this.owner.trackInfoScrollY = "";
        this.owner.trackInfoView = "";
        this.owner.trackInfoTitle = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = this.item.artist;

        Audio206043.updateTrackInfoViews(this.owner);

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
