/*
 * Shows the track-info dialog for an audio item using only its title and description, with every
 * other field blanked.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227556$17 implements Runnable {

    final Audio227556 activity;
    final AudioItem audioItem;

    Audio227556$17(Audio227556 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // The field values match the TrackInfoCallback's null-TrackInfo case, but here the
        // notification is removed before the fields are set.
        this.activity.removeDialog(3);
        this.activity.stopLoadingAnim();
        this.activity.removeNotification();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
