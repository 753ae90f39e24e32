package com.bravetra.faycelsghir;

/**
 * Same steps as TrackInfoListener with no TrackInfo, except that the scroll position is reset
 * before the fields are set.
 */
final class ShowBasicTrackInfoRunnable implements Runnable {
	
	private final Audio573378 audio;
	
	private final AudioItem item;

	ShowBasicTrackInfoRunnable(Audio573378 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio573378.DIALOG_GET_TRACK_INFO);
		this.audio.endTrackInfoLookup();
		this.audio.resetTrackInfoScroll();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.removeTrackInfoDialog();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio573378.DIALOG_TRACK_INFO);
	}

}
