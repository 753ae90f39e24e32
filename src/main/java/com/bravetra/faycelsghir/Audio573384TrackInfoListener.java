/*
 * Handles arriving track info by closing the progress dialog and stopping the blinking status. It
 * fills the activity's track-info fields, using the item's title and description, and then shows
 * the track-info dialog from the top.
 */
package com.bravetra.faycelsghir;

final class Audio573384TrackInfoListener
	implements InfoListener {

	final Audio573384 audio;
	final AudioItem item;
	
	Audio573384TrackInfoListener(Audio573384 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio573384.GETTING_TRACK_INFO_DIALOG);
		audio.stopBlinkingStatus();
		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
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
		audio.showTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(Audio573384.TRACK_INFO_DIALOG);
	}
}
