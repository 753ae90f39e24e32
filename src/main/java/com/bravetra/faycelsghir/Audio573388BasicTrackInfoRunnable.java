/*
 * Replaces the activity's track info with the item's title and description, blanking the artist,
 * album, year and shoutcast fields. It then swaps dialog 3 for dialog 2, marking track info as
 * shown.
 */
package com.bravetra.faycelsghir;

final class Audio573388BasicTrackInfoRunnable implements Runnable {
    final Audio573388 audio;
    final  AudioItem item;

    Audio573388BasicTrackInfoRunnable(Audio573388 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio573388.endTrackInfoLookup(audio);
        Audio573388.resetTrackInfoScroll(audio);
        // Clearing the other fields keeps values from an earlier lookup out of the dialog.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio573388.removeTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
