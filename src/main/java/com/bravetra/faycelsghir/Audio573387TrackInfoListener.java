/*
 * Receives the track info for one item, copies artist, album and year into the audio instance's
 * track-info fields, blanking them when no info arrived, then shows dialog 2.
 */
package com.bravetra.faycelsghir;

/*package*/ final class Audio573387TrackInfoListener implements InfoListener{
	final Audio573387 audio;
	final AudioItem item;
	Audio573387TrackInfoListener(Audio573387 audio,AudioItem item){
		this.audio=audio;
		this.item=item;
	}
	@Override
	public final void onInfo(TrackInfo info){
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio573387.endTrackInfoLookup(audio);
		audio.trackInfoTitle=item.title;
		if(info!=null){
			audio.trackInfoArtist=info.artist;
			audio.trackInfoAlbum=info.album;
			audio.trackInfoYear=info.year;
		}else{
			audio.trackInfoArtist="";
			audio.trackInfoAlbum="";
			audio.trackInfoYear="";
		}
		// The shoutcast field is cleared in both cases, and the description is taken from the item
		// rather than from the info.
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		Audio573387.removeTrackInfoDialog(audio);
		audio.showingTrackInfo=true;
		Audio573387.resetTrackInfoScroll(audio);
		audio.showDialog(2);
	}
}
