package com.bravetra.faycelsghir;

/**
 * Fills the track-info fields from a lookup. A null result leaves artist, album and year empty.
 * Fields are reset before being assigned, and listeners are notified only after binding. Dialog 3
 * closes before dialog 2 opens.
 */
final class Audio573374TrackInfoListener implements InfoListener
{
  final AudioItem item;
  final Audio573374 audio;

  Audio573374TrackInfoListener (Audio573374 param, AudioItem paramAudioItem) {
    this.audio = param;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio573374.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;

    if (paramTrackInfo != null) {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio573374.bindTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    Audio573374.notifyTrackInfoChanged(this.audio);
    this.audio.showDialog(2);
  }
}
