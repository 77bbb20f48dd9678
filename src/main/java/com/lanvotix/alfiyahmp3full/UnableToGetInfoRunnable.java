/*
 * Closes the track information loading dialog and shows a long toast saying the track information
 * could not be obtained.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio227582 owner;

    UnableToGetInfoRunnable(Audio227582 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 3: track info loading dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
