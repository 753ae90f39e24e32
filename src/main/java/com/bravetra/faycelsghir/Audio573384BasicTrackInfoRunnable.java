package com.bravetra.faycelsghir;

/**
 * Shows track info for the captured item with every tag field blank, using only its title and
 * description.
 */
final class Audio573384BasicTrackInfoRunnable
	implements Runnable {
	final Audio573384 this$0;
	final AudioItem val$audioItem;
	
	Audio573384BasicTrackInfoRunnable(Audio573384 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.stopBlinkingStatus();
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.showTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
