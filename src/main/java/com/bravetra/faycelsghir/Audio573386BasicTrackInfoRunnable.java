package com.bravetra.faycelsghir;

/**
 * Gives the same result as a null TrackInfo in Audio573386TrackInfoListener. Title and file name
 * come from the item, every other field is blank, and dialog 2 is shown.
 */
final class Audio573386BasicTrackInfoRunnable
    implements Runnable
{

    final Audio573386 this$0;
    final AudioItem val$audioItem;

    Audio573386BasicTrackInfoRunnable(Audio573386 audio, AudioItem item)
    {
        this$0 = audio;
        val$audioItem = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio573386.endTrackInfoFetch(this$0);
        Audio573386.resetTrackInfoScroll(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoFileName = val$audioItem.url;
        Audio573386.removeTrackInfoDialog(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
