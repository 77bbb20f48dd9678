/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * retrieved.
 */
package com.lanvotix.alfiyahmp3full;

import android.widget.Toast;

final class Audio206050$19 implements Runnable {
	 final Audio206050 owner;
	
	Audio206050$19(Audio206050 audio206050)
	{
 
		super();
		owner = audio206050;
		
	}
    @Override
    public final void run()
    {
	            owner.removeDialog(3);
	            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
