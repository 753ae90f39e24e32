/*
 * Posted when an asset's file descriptor cannot be opened, it closes progress dialog 3 and shows a
 * long failure toast.
 */
package com.bravetra.faycelsghir;

import android.widget.Toast;

final class Audio573383TrackInfoErrorRunnable implements Runnable {

	final Audio573383 audio;

	Audio573383TrackInfoErrorRunnable(Audio573383 parent) {
		audio = parent;
	}


	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
