/*
 * Drops the given activity's dialog with id 3, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.bravetra.faycelsghir;

import android.widget.Toast;

/*package*/ final class Audio573387TrackInfoErrorRunnable implements Runnable{
	final Audio573387 audio;
	Audio573387TrackInfoErrorRunnable(Audio573387 audio){
		this.audio=audio;
	}
	@Override
	public final void run(){
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
