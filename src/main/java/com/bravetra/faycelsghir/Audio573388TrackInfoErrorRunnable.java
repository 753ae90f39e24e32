package com.bravetra.faycelsghir;

import android.widget.Toast;

final class Audio573388TrackInfoErrorRunnable implements Runnable {
    final Audio573388 this$0;

    Audio573388TrackInfoErrorRunnable(Audio573388 audio)
    {
        super();
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
