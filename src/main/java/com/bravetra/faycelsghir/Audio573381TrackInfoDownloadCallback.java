package com.bravetra.faycelsghir;

/**
 * Receives fetched metadata for one item on behalf of Audio573381.
 */
final class Audio573381TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback {
  final Audio573381 audio;
  
  final AudioItem item;
  
  Audio573381TrackInfoDownloadCallback(Audio573381 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
    Audio573381.showTrackInfo(audio, item, result);
  }
  
  @Override
  public final void onError(String url, int errorCode) {
    // Only a server without status page or out of reach keeps the stream's address in lastFailedUrl,
    // so it is not asked again; other errors are ignored.
    if (errorCode != TrackDownloader.ERROR_NO_STATUS && errorCode != TrackDownloader.ERROR_UNREACHABLE)
      return; 
    audio.lastFailedUrl = url;
  }
}
