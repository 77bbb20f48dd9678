package com.lanvotix.alfiyahmp3full;

/**
 Listener for DataProvider results
 */
final class Audio206050$16 implements DataProvider.ResultListener {
	final Audio206050 owner;
	final AudioItem item;
Audio206050$16(Audio206050 audio206050, AudioItem audioitem)
{
        
        
	super();
	owner = audio206050;
	item = audioitem;
}
    /**
     * Called when the track info has been received.
     *
     * @param result the received track info
     */
         @Override
         public final void onResult(TrackInfoResult result)
    {
        
	// The item this listener was built with is passed on, so the result is tied to the track that
	// was requested.
	owner.onTrackInfoReceived(item, result);
   
    }
	/**
     * Called when an error occurred.
     *
     * @param message the error message.
     * @param code the error code.
     */

        @Override
        public final void onError(String message, int code) {
        
	// only these error codes keep the message
	switch (code) {
	case -3:
	case -1:
	   // Any other code leaves lastHtml unchanged, so an earlier message stays.
	   owner.lastHtml=message;
	   break;
	default:
	   break;
	}
        
    
    }
}
