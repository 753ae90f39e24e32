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
	public final void onResult(DownloadResult info)
	{
		Audio573383.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -1 and -3 keep the page. Any other status leaves lastBadHtml unchanged.
		if (status == -1 || status == -3)
			audio.lastBadHtml = html;
	}
}
