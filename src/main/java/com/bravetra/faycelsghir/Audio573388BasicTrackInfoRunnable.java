package com.bravetra.faycelsghir;

/**
 * This shows the track dialog with only the item's own title and description. All other fields are
 * blank.
 */
final class Audio573388BasicTrackInfoRunnable implements Runnable {
    final Audio573388 this$0;
    final  AudioItem val$item;

    Audio573388BasicTrackInfoRunnable(Audio573388 audio, AudioItem item)
    {
        super();
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio573388.resetTrackInfo(this$0);
        Audio573388.notifyTrackInfoChanged(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio573388.bindTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        // This runs last, so every field is set before the dialog appears.
        this$0.showDialog(2);
    }
}
