/*
 * Passes a TrackDownloader result for one live-stream item to Audio573383.showTrackInfo.
 */
package com.bravetra.faycelsghir;

final class Audio573383TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback
{
	final Audio573383 audio;
	final AudioItem item;

	Audio573383TrackInfoDownloadCallback(Audio573383 parent, AudioItem item)
	{
		audio = parent;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Audio573383.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Keeping the URL makes later lookups skip the download and show the item's own info;
		// other errors keep nothing.
		if (errorCode == TrackDownloader.ERROR_UNREACHABLE || errorCode == TrackDownloader.ERROR_NO_STATUS)
			audio.lastFailedUrl = url;
	}
}
