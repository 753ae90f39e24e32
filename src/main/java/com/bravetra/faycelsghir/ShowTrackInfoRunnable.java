package com.bravetra.faycelsghir;

/*package*/ final class ShowTrackInfoRunnable implements Runnable{
	final Audio573387 csee;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio573387 csee,AudioItem item){
		this.csee=csee;
		this.item=item;
	}
	@Override
	public final void run(){
		csee.removeDialog(3);
		Audio573387.hideProgressDialog(csee);
		Audio573387.resetTrackInfoState(csee);
		csee.trackInfoTitle=item.title;
		// Only the title and description come from the item; the other fields are blanked.
		csee.trackInfoArtist="";
		csee.trackInfoAlbum="";
		csee.trackInfoYear="";
		csee.trackInfoShoutcast="";
		csee.trackInfoDescription=item.description;
		Audio573387.updateTrackInfoViews(csee);
		csee.showingTrackInfo=true;
		csee.showDialog(2);
	}
}
