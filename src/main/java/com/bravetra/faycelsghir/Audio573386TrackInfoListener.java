package com.bravetra.faycelsghir;

/**
 * Fills the track-info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio573386TrackInfoListener implements InfoListener
{

    final Audio573386 this$0;
    final AudioItem val$audioItem;

    Audio573386TrackInfoListener(Audio573386 audio, AudioItem item)
    {
        this$0 = audio;
        val$audioItem = item;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio573386.endTrackInfoFetch(this$0);
        this$0.infoTitle = val$audioItem.title;
        // With no TrackInfo the fields are blanked so values from an earlier item do not show.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is cleared whether or not info arrived.
        this$0.infoComment = "";
        this$0.infoFileName = val$audioItem.url;
        Audio573386.removeTrackInfoDialog(this$0);
        this$0.showingTrackInfo = true;
        Audio573386.resetTrackInfoScroll(this$0);
        this$0.showDialog(2);
    }
}
