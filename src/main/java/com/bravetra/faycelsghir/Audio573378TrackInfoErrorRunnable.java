package com.bravetra.faycelsghir;

import android.widget.Toast;

/**
 * Report to the UI that we were unable to get track info.
 */
final class Audio573378TrackInfoErrorRunnable implements Runnable {
    final Audio573378 audio;

	Audio573378TrackInfoErrorRunnable(Audio573378 audio) {
		this.audio = audio;
	}

	/**
	 * Removes dialog 3, then shows a long toast instead of track info.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(Audio573378.DIALOG_GET_TRACK_INFO);
		Toast.makeText(this.audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
