/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the given
 * activity.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio227558 activity;

    TrackInfoErrorRunnable(Audio227558 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
