/*
 * Shows the track-info dialog for an item with no downloaded details: it closes the progress
 * dialog, stops the blinking status and resets scrolling. Only the item's title and description
 * are kept; artist, album, year and shoutcast are blanked.
 */
package com.bravetra.faycelsghir;

final class Audio573384BasicTrackInfoRunnable
	implements Runnable {
	final Audio573384 audio;
	final AudioItem item;
	
	Audio573384BasicTrackInfoRunnable(Audio573384 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio573384.GETTING_TRACK_INFO_DIALOG);
		audio.stopBlinkingStatus();
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are all set before the views and the dialog are shown, so both display the
		// new values.
		audio.showTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio573384.TRACK_INFO_DIALOG);
	}
}
