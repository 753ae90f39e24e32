package com.bravetra.faycelsghir;

/**
 * Passes downloaded results to audio. Only error codes -3 and -1 are recorded; all others are
 * dropped.
 */
final class TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback {
	
	private final Audio573378 audio;
	
	private final AudioItem item;

	TrackInfoDownloadCallback(Audio573378 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// only these two error codes remember the failing address
		switch (error) {
			case -3 :
				this.audio.lastBadHtml = url;
				break;
			// There is no break; this is the last case.
			case -1 :
				this.audio.lastBadHtml = url;
		}
	}

}
