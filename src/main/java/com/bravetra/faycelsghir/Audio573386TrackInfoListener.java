/*
 * Receives metadata for one AudioItem, closes dialog 3, ends the lookup, fills the activity's info
 * fields and shows dialog 2. The title and file name always come from the item; artist, album and
 * year come from the TrackInfo, or are left blank when it is null; the comment is always blank.
 */
package com.bravetra.faycelsghir;

final class Audio573386TrackInfoListener implements InfoListener
{

    final Audio573386 audio;
    final AudioItem item;

    Audio573386TrackInfoListener(Audio573386 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio573386.endTrackInfoLookup(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoFileName = item.url;
        Audio573386.removeTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        Audio573386.resetTrackInfoScroll(audio);
        audio.showDialog(2);
    }
}
