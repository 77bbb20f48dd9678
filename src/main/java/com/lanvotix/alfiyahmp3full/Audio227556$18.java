/*
 * Removes dialog 3 and reports that track info could not be obtained.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio227556$18 implements Runnable {

    final Audio227556 activity;

    Audio227556$18(Audio227556 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();

    }
}
