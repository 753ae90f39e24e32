/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; it must run
 * on the UI thread because it touches a dialog and a toast.
 */
package com.bravetra.faycelsghir;

import android.widget.Toast;

final class Audio573386TrackInfoErrorRunnable
    implements Runnable
{

    final Audio573386 audio;

    Audio573386TrackInfoErrorRunnable(Audio573386 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
