/*
 * Handles a track-info result for an AudioItem by filling the track-info fields of the Audio227558
 * activity and showing its dialog. Dialog 3 is removed and the pending request is cleared first. A
 * null TrackInfo blanks the artist, album and year, while the title and description always come
 * from the item. The labels are set and the dialog is reset before showDialog(2) displays it.
 */
package com.lanvotix.alfiyahmp3full;

final class AudioInfoCallback implements InfoCallback {
    final Audio227558 activity;
    final AudioItem item;

    AudioInfoCallback(Audio227558 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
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
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTrackInfoDialogLabels();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
