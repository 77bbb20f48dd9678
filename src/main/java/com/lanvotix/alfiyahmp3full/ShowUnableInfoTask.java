/*
 * A Runnable that removes dialog 3 from Audio227589 and shows a long toast with the
 * unable_to_get_track_info string instead of the track-info dialog.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class ShowUnableInfoTask
    implements Runnable
{

    ShowUnableInfoTask(Audio227589 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio227589 outer;
}
