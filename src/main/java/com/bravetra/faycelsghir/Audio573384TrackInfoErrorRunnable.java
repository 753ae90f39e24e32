package com.bravetra.faycelsghir;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports in a long toast that track info could not be obtained.
 */
final class Audio573384TrackInfoErrorRunnable
	implements Runnable {

	final Audio573384 this$0;
	
	Audio573384TrackInfoErrorRunnable(Audio573384 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
