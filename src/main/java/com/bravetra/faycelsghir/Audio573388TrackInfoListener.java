/*
 * Takes a track-info lookup's result for one AudioItem, copies it into the Audio573388's trackInfo
 * fields and then shows dialog 2. Title and description always come from the item. Artist, album
 * and year come from the TrackInfo, or are set to empty strings when it is null. The shoutcast
 * field is always cleared.
 */
package com.bravetra.faycelsghir;

final class Audio573388TrackInfoListener implements InfoListener {
    final  Audio573388 audio;
    final  AudioItem item;

    Audio573388TrackInfoListener(Audio573388 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after every track field has been set.
        audio.removeDialog(3);
        Audio573388.endTrackInfoLookup(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio573388.removeTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        Audio573388.resetTrackInfoScroll(audio);
        audio.showDialog(2);
    }
}
