/*
 * Shows the track-info dialog for an AudioItem without fetched details: it removes dialog 3,
 * clears the request and resets the dialog, then fills only the title and description from the
 * item, blanks the other fields and shows dialog 2. Unlike AudioInfoCallback, it resets the dialog
 * before setting the fields.
 */
package com.lanvotix.alfiyahmp3full;

final class AudioResetRunnable implements Runnable {
    final Audio227558 activity;
    final AudioItem item;

    AudioResetRunnable(Audio227558 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.resetTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTrackInfoDialogLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
