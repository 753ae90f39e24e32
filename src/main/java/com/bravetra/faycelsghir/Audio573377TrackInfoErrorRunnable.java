package com.bravetra.faycelsghir;

import android.widget.Toast;

final class Audio573377TrackInfoErrorRunnable implements Runnable {
    final Audio573377 audio;

    Audio573377TrackInfoErrorRunnable(Audio573377 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
