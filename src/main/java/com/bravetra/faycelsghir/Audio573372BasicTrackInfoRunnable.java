package com.bravetra.faycelsghir;

/**
 * Fallback showing only the item's own title and description. The info opens at its top once the
 * new values are set and the old dialog is removed, as in Audio573372TrackInfoListener.
 */
final class Audio573372BasicTrackInfoRunnable implements Runnable
{
  final AudioItem item;
  final Audio573372 audio;

  Audio573372BasicTrackInfoRunnable (Audio573372 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio573372.endTrackInfoLookup(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio573372.removeTrackInfoDialog(this.audio);
    this.audio.showingTrackInfo = true;
    Audio573372.resetTrackInfoScroll(this.audio);
    this.audio.showDialog(2);
  }
}
