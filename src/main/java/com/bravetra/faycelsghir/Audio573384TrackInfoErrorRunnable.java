/*
 * Closes the track-info progress dialog and shows a long toast saying that the track info could
 * not be fetched.
 */
package com.bravetra.faycelsghir;

import android.widget.Toast;

final class Audio573384TrackInfoErrorRunnable
	implements Runnable {

	final Audio573384 audio;
	
	Audio573384TrackInfoErrorRunnable(Audio573384 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio573384.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
