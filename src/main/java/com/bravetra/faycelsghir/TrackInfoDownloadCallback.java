package com.bravetra.faycelsghir;

/**
 * Passes downloaded results to audio. Only ERROR_NO_STATUS and ERROR_UNREACHABLE are recorded;
 * all others are dropped.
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
			case TrackDownloader.ERROR_NO_STATUS :
				this.audio.lastFailedUrl = url;
				break;
			case TrackDownloader.ERROR_UNREACHABLE :
				this.audio.lastFailedUrl = url;
		}
	}

}
