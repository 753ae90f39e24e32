package com.bravetra.faycelsghir;

/*package*/ final class HtmlFetchCallback implements TrackDownloader.DownloadCallback{
	final Audio573387 audio;
	final AudioItem item;
	HtmlFetchCallback(Audio573387 audio,AudioItem item){
		this.audio=audio;
		this.item=item;
	}
	@Override
	public final void onResult(DownloadResult result){
		audio.showTrackInfo(item,result);
	}
	@Override
	public final void onError(String url,int errorCode){
		// Only codes -3 and -1 keep the URL in lastFailedUrl; other codes are ignored.
		switch(errorCode){
			case TrackDownloader.ERROR_NO_STATUS:
			case TrackDownloader.ERROR_UNREACHABLE:{
			audio.lastFailedUrl=url;
			break;
			}
			default:{
			break;
			}
		}
	}
}
