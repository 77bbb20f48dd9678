/*
 * When track info can't be fetched, closes dialog 3 and shows a toast with the
 * unable_to_get_track_info message.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio206043$18 implements Runnable {
    final Audio206043 owner;

    Audio206043$18(Audio206043 pOwner) {
        this.owner = pOwner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Toast toast = Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
