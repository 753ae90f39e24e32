/*
 * Switches the activity from lookup to track-info display: it removes dialog 3, ends the lookup,
 * resets scrolling, takes title and description from the item while blanking other fields, then
 * shows dialog 2.
 */
package com.bravetra.faycelsghir;

/*package*/ final class ShowTrackInfoRunnable implements Runnable{
	final Audio573387 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio573387 audio,AudioItem item){
		this.audio=audio;
		this.item=item;
	}
	@Override
	public final void run(){
		audio.removeDialog(3);
		Audio573387.endTrackInfoLookup(audio);
		Audio573387.resetTrackInfoScroll(audio);
		audio.trackInfoTitle=item.title;
		audio.trackInfoArtist="";
		audio.trackInfoAlbum="";
		audio.trackInfoYear="";
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		Audio573387.removeTrackInfoDialog(audio);
		audio.showingTrackInfo=true;
		audio.showDialog(2);
	}
}
