package com.bravetra.faycelsghir;

/**
 * Fills the activity's track info fields once a lookup finishes, then shows dialog 2. Before that
 * it removes dialog 3 and the previous info dialog and resets the scroll.
 */
final class Audio573374TrackInfoListener implements InfoListener
{
  final AudioItem item;
  final Audio573374 audio;

  Audio573374TrackInfoListener (Audio573374 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio573374.endTrackInfoLookup(this.audio);
    this.audio.trackInfoTitle = this.item.title;

    // A null result leaves artist, album and year blank rather than keeping the values from an
    // earlier track.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio573374.removeTrackInfoDialog(this.audio);
    this.audio.showingTrackInfo = true;
    Audio573374.resetTrackInfoScroll(this.audio);
    this.audio.showDialog(2);
  }
}
