/*
 * Removes dialog 3 on the outer screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio227562$18
        implements Runnable {
    final Audio227562 outer;

    Audio227562$18(Audio227562 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
