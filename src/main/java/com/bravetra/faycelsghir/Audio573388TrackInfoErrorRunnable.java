/*
 * Closes dialog 3 on the given Audio573388 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.bravetra.faycelsghir;

import android.widget.Toast;

final class Audio573388TrackInfoErrorRunnable implements Runnable {
    final Audio573388 audio;

    Audio573388TrackInfoErrorRunnable(Audio573388 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
