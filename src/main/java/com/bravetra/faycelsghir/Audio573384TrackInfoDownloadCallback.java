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
	public void onResult(DownloadResult result) {
		audio.showTrackInfo(item, result.trackInfo);
	}

	@Override
	public void onError(String url, int errorCode) {
		// keep the stream's address when it has no status page or cannot be reached, so it is not asked again
		if (errorCode == TrackDownloader.ERROR_NO_STATUS || errorCode == TrackDownloader.ERROR_UNREACHABLE)
			audio.lastFailedUrl = url;
	}
}
