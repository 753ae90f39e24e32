/*
 * Hands a finished download for one item to Audio573388.showTrackInfo, and on failure records the
 * URL on the audio instance for just two error codes.
 */
package com.bravetra.faycelsghir;

final class Audio573388TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback {
    final  AudioItem item;
    final  Audio573388 audio;

    Audio573388TrackInfoDownloadCallback(Audio573388 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        Audio573388.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 record the failing URL. Every other code returns without any
        // change.
        switch (errorCode) {
            default:
                return;

            case TrackDownloader.ERROR_NO_STATUS:
            case TrackDownloader.ERROR_UNREACHABLE:
                break;
        }
        // Reached only through the two listed cases, because default returns first; a later
        // failure with either code overwrites the previously stored URL.
        audio.lastFailedUrl = url;
    }
}
