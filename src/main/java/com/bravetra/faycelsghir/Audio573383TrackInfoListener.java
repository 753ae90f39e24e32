/*
 * Takes the result of a track-info lookup, ends the lookup on the parent, fills the parent's
 * track-info fields from the item and the loaded info, and replaces the info dialog with a freshly
 * shown one.
 */
package com.bravetra.faycelsghir;

final class Audio573383TrackInfoListener implements InfoListener
{
	final Audio573383 audio;
	final AudioItem item;

	Audio573383TrackInfoListener(Audio573383 parent, AudioItem item) {
		audio = parent;
		this.item = item;
	}


	@Override
	public final void onInfo(final TrackInfo loadedInfo)
	{
		audio.removeDialog(3);
		Audio573383.endTrackInfoLookup(audio);
		audio.trackInfoTitle = item.title;
		if (loadedInfo != null)
		{
			audio.trackInfoArtist = loadedInfo.artist;
			audio.trackInfoAlbum = loadedInfo.album;
			audio.trackInfoYear = loadedInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio573383.removeTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		Audio573383.resetTrackInfoScroll(audio);
		audio.showDialog(2);
	}
}
