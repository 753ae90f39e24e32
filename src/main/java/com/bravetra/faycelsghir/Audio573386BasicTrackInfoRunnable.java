package com.bravetra.faycelsghir;

/**
 * Gives the same result as a null TrackInfo in Audio573386TrackInfoListener. Title and file name
 * come from the item, every other field is blank, and dialog 2 is shown.
 */
final class Audio573386BasicTrackInfoRunnable
    implements Runnable
{

    final Audio573386 audio;
    final AudioItem item;

    Audio573386BasicTrackInfoRunnable(Audio573386 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio573386.endTrackInfoLookup(audio);
        Audio573386.resetTrackInfoScroll(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoFileName = item.url;
        Audio573386.removeTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
