/*
 * Fills the activity's track-info fields from a received TrackInfo, then refreshes the text,
 * removes the notification and shows dialog 2.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227556$16 implements TrackInfoCallback {

    final Audio227556 activity;
    final AudioItem audioItem;

    Audio227556$16(Audio227556 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed and the loading animation stopped first, whether or not info
        // arrived.
        this.activity.removeDialog(3);
        this.activity.stopLoadingAnim();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null trackInfo still opens the dialog: artist, album and year are overwritten with
        // empty strings, so values from an earlier track do not remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.removeNotification();
        this.activity.showDialog(2);
    }
}
