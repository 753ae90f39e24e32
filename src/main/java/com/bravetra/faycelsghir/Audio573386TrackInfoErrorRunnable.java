package com.bravetra.faycelsghir;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead of the info dialog.
 */
final class Audio573386TrackInfoErrorRunnable
    implements Runnable
{

    final Audio573386 this$0;

    Audio573386TrackInfoErrorRunnable(Audio573386 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
