/*
 * Tells the Audio573377 screen's user with a long toast that track info could not be fetched,
 * after dropping its lookup dialog.
 */
package com.bravetra.faycelsghir;

import android.widget.Toast;

final class Audio573377TrackInfoErrorRunnable implements Runnable {
    final Audio573377 audio;

    Audio573377TrackInfoErrorRunnable(Audio573377 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Removed, not dismissed, so showDialog builds it anew.
        audio.removeDialog(Audio573377.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
