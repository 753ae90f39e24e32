package com.bravetra.faycelsghir;

import com.bravetra.faycelsghir.TrackDownloader.DownloadCallback;

/**
 * Forwards downloaded track info for the captured audio item to the activity.
 */
final class Audio573384TrackInfoDownloadCallback
	implements DownloadCallback {

	final Audio573384 this$0;
	final AudioItem val$audioItem;
	
	Audio573384TrackInfoDownloadCallback(Audio573384 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public void onResult(DownloadResult trackInfo) {
		this$0.showTrackInfo(val$audioItem, trackInfo.trackInfo);
	}

	@Override
	public void onError(String htmlResult, int result) {
		// keep the stream's address for the error codes -3 and -1, so it is not asked again
		if (result == -3 || result == -1)
			this$0.lastBadHtml = htmlResult;
	}
}
