/*
 * Run in place of a fetch, it closes the getting-info dialog, calls the activity's lookup-ending
 * and scroll-reset helpers, fills its track-info fields from the item, then removes and reopens
 * the track-info dialog.
 */
package com.bravetra.faycelsghir;

/**
 * Fallback that shows dialog 2 with only the item's title and description, with the other fields
 * blank.
 */
final class Audio573381BasicTrackInfoRunnable implements Runnable {
  final Audio573381 audio;
  
  final AudioItem item;
  
  Audio573381BasicTrackInfoRunnable(Audio573381 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(Audio573381.GETTING_TRACK_INFO_DIALOG);
    Audio573381.endTrackInfoLookup(audio);
    Audio573381.resetTrackInfoScroll(audio);
    audio.trackInfoTitle = item.title;
    // Fields without a source get empty strings, not null.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio573381.removeTrackInfoDialog(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(Audio573381.TRACK_INFO_DIALOG);
  }
}
