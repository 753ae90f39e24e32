/*
 * Connects a TrackDownloader request for one AudioItem to Audio573386. A finished download is
 * passed with the item to showTrackInfo. An error records the URL in lastFailedUrl only for
 * ERROR_NO_STATUS or ERROR_UNREACHABLE; other codes are dropped.
 */
package com.bravetra.faycelsghir;

final class Audio573386TrackInfoDownloadCallback
    implements TrackDownloader.DownloadCallback
{

    final Audio573386 audio;
    final AudioItem audioItem;

    Audio573386TrackInfoDownloadCallback(Audio573386 audio, AudioItem item)
    {
        this.audio = audio;
        audioItem = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        Audio573386.showTrackInfo(audio, audioItem, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only a stream without status or out of reach updates lastFailedUrl; a cancel is ignored.
        if (errorCode != TrackDownloader.ERROR_NO_STATUS && errorCode != TrackDownloader.ERROR_UNREACHABLE)
        {
            return;
        } else
        {
            audio.lastFailedUrl = url;
            return;
        }
    }
}
