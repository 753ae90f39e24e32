package com.bravetra.faycelsghir;

final class Audio573388TrackInfoListener implements InfoListener {
    final  Audio573388 this$0;
    final  AudioItem val$item;

    Audio573388TrackInfoListener(Audio573388 audio, AudioItem item)
    {
        super();
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after every track field has been set.
        this$0.removeDialog(3);
        Audio573388.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio573388.bindTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio573388.notifyTrackInfoChanged(this$0);
        this$0.showDialog(2);
    }
}
