/*
 * Handles a finished track-info lookup: closes the progress dialog, ends the lookup, fills the
 * activity's track-info fields from the item and the result, and opens the track-info dialog.
 */
package com.bravetra.faycelsghir;

final class Audio573381TrackInfoListener implements InfoListener {
  final Audio573381 audio;
  
  final AudioItem item;
  
  Audio573381TrackInfoListener(Audio573381 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackInfo trackInfo) {
    audio.removeDialog(Audio573381.GETTING_TRACK_INFO_DIALOG);
    Audio573381.endTrackInfoLookup(audio);
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings; the
    // Shoutcast field is cleared in either case.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    } 
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio573381.removeTrackInfoDialog(audio);
    audio.showingTrackInfo = true;
    Audio573381.resetTrackInfoScroll(audio);
    audio.showDialog(Audio573381.TRACK_INFO_DIALOG);
  }
}
