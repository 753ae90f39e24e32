package com.bravetra.faycelsghir;

/**
 * Forwards the download result for one AudioItem to its Audio573386 instance.
 */
final class Audio573386TrackInfoDownloadCallback
    implements TrackDownloader.DownloadCallback
{

    final Audio573386 this$0;
    final AudioItem audioItem;

    Audio573386TrackInfoDownloadCallback(Audio573386 audio, AudioItem item)
    {
        this$0 = audio;
        audioItem = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        Audio573386.access$3300(this$0, audioItem, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 update statusMessage; every other code is ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            this$0.statusMessage = s;
            return;
        }
    }
}
