/*
 * Ends a track info lookup and shows the track info dialog filled only from the item's own title
 * and description, with every other field left empty.
 */
package com.bravetra.faycelsghir;

final class Audio573377BasicTrackInfoRunnable implements Runnable {
    final Audio573377 audio;
    final AudioItem item;

    Audio573377BasicTrackInfoRunnable(Audio573377 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio573377.GET_TRACK_INFO_DIALOG_ID);
        Audio573377.endTrackInfoLookup(audio);
        Audio573377.resetTrackInfoScroll(audio);
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track do not
        // carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio573377.removeTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio573377.TRACK_INFO_DIALOG_ID);
    }
}
