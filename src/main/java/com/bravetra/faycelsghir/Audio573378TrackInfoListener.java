/*
 * Copies the result of a track info lookup into the fields of audio and then shows the track info
 * dialog. A null TrackInfo blanks artist, album and year, while title and description always come
 * from the item given at construction.
 */
package com.bravetra.faycelsghir;

final class Audio573378TrackInfoListener implements InfoListener {
    final Audio573378 audio;
	final AudioItem item;

	Audio573378TrackInfoListener(Audio573378 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(Audio573378.DIALOG_GET_TRACK_INFO);
		this.audio.endTrackInfoLookup();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Shoutcast is blanked in both branches, since TrackInfo supplies no value for it here.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.removeTrackInfoDialog();
		// This is set before the dialog is shown.
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoScroll();
		this.audio.showDialog(Audio573378.DIALOG_TRACK_INFO); 
	}

}
