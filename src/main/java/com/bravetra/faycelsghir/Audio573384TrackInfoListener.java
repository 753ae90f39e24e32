package com.bravetra.faycelsghir;

/**
 * Fills the track info fields from retrieved tags and then shows dialog 2 after dismissing dialog
 * 3.
 */
final class Audio573384TrackInfoListener
	implements InfoListener {

	final Audio573384 this$0;
	final AudioItem val$audioItem;
	
	Audio573384TrackInfoListener(Audio573384 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public void onInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.stopBlinkingStatus();
		this$0.trackInfoTitle = val$audioItem.title;
		// A null tag set yields empty strings rather than nulls for artist, album and year.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, since tags never supply it.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.showTrackInfoViews();
		// The flag is set before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
