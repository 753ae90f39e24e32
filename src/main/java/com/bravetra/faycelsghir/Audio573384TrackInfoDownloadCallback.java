package com.bravetra.faycelsghir;

import com.bravetra.faycelsghir.TrackDownloader.DownloadCallback;

/**
 * Forwards downloaded track info for the captured audio item to the activity.
 */
final class Audio573384TrackInfoDownloadCallback
	implements DownloadCallback {

	final Audio573384 audio;
	final AudioItem item;
	
	Audio573384TrackInfoDownloadCallback(Audio573384 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(DownloadResult trackInfo) {
		audio.showTrackInfo(item, trackInfo.trackInfo);
	}

	@Override
	public void onError(String htmlResult, int result) {
		// keep the stream's address for the error codes -3 and -1, so it is not asked again
		if (result == -3 || result == -1)
			audio.lastBadHtml = htmlResult;
	}
}
