/*
 * Receives a track info lookup result, ends the lookup and shows the track info dialog with the
 * item's title and description, plus artist, album and year when a result arrived.
 */
package com.bravetra.faycelsghir;

final class Audio573377TrackInfoListener implements InfoListener {
    final Audio573377 audio;
    final AudioItem item;

    Audio573377TrackInfoListener(Audio573377 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio573377.GET_TRACK_INFO_DIALOG_ID);
        Audio573377.endTrackInfoLookup(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields blanked rather than left
        // over from an earlier track.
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
        Audio573377.removeTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        Audio573377.resetTrackInfoScroll(audio);
        audio.showDialog(Audio573377.TRACK_INFO_DIALOG_ID);
    }
}
