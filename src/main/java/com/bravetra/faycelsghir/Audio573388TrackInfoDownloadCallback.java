package com.bravetra.faycelsghir;

final class Audio573388TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback {
    final  AudioItem val$item;
    final  Audio573388 this$0;

    Audio573388TrackInfoDownloadCallback(Audio573388 audio, AudioItem item)
    {
        super();
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadedTrack)
    {
        Audio573388.showTrackInfo(this$0, val$item, downloadedTrack);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the failing URL. Every other code returns without any
        // change.
        switch (i) {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        this$0.lastFailedUrl = s;
    }
}
