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
		if (status == TrackDownloader.ERROR_UNREACHABLE || status == TrackDownloader.ERROR_NO_STATUS)
			audio.lastBadHtml = html;
	}
}
