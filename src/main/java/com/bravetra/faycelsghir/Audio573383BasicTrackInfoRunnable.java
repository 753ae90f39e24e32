/*
 * Audio573383.onPrepareDialog posts this when a live stream has no URL or its URL is
 * lastFailedUrl, so dialog 2 shows the item alone without a fetch.
 */
package com.bravetra.faycelsghir;

final class Audio573383BasicTrackInfoRunnable implements Runnable
{
	final Audio573383 audio;
	final AudioItem item;

	Audio573383BasicTrackInfoRunnable(Audio573383 parent, AudioItem item) {
		audio = parent;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This mirrors Audio573383TrackInfoListener with no metadata: every field except title and
		// description is blanked.
		audio.removeDialog(3);
		Audio573383.endTrackInfoLookup(audio);
		Audio573383.resetTrackInfoScroll(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio573383.removeTrackInfoDialog(audio);
		// onPrepareDialog binds the fields into dialog 2 only while this flag is true.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
