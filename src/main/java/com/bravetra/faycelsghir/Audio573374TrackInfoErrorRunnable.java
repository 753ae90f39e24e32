/*
 * Reports on an Audio573374 screen that track info could not be fetched, using that screen as the
 * toast's context.
 */
package com.bravetra.faycelsghir;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio573374TrackInfoErrorRunnable implements Runnable
{
  final Audio573374 audio;

  Audio573374TrackInfoErrorRunnable (Audio573374 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // removeDialog discards the dialog, so showDialog builds it anew next time.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
