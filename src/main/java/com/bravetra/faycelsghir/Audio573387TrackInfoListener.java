package com.bravetra.faycelsghir;

/*package*/ final class Audio573387TrackInfoListener implements InfoListener{
	final Audio573387 csee;
	final AudioItem item;
	Audio573387TrackInfoListener(Audio573387 csee,AudioItem item){
		this.csee=csee;
		this.item=item;
	}
	@Override
	public final void onInfo(TrackInfo info){
		// Dialog 3 is removed before dialog 2 is shown.
		csee.removeDialog(3);
		Audio573387.hideProgressDialog(csee);
		csee.trackInfoTitle=item.title;
		if(info!=null){
			csee.trackInfoArtist=info.artist;
			csee.trackInfoAlbum=info.album;
			csee.trackInfoYear=info.year;
		}else{
			csee.trackInfoArtist="";
			csee.trackInfoAlbum="";
			csee.trackInfoYear="";
		}
		csee.trackInfoShoutcast="";
		csee.trackInfoDescription=item.description;
		Audio573387.updateTrackInfoViews(csee);
		csee.showingTrackInfo=true;
		Audio573387.resetTrackInfoState(csee);
		csee.showDialog(2);
	}
}
