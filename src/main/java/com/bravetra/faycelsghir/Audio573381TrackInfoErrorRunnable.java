/*
 * Closes the getting-track-info dialog on Audio573381 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.bravetra.faycelsghir;

import android.widget.Toast;

final class Audio573381TrackInfoErrorRunnable implements Runnable {
  final Audio573381 audio;
  
  Audio573381TrackInfoErrorRunnable(Audio573381 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(Audio573381.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
