package com.bravetra.faycelsghir;

/**
 * Passes a finished track info download to Audio573372.showTrackInfo for the item this callback
 * was created with.
 */
final class Audio573372TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback
{
  final AudioItem item;
  final Audio573372 audio;

  Audio573372TrackInfoDownloadCallback (Audio573372 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    Audio573372.showTrackInfo(this.audio, this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only the no-status and unreachable errors record the URL in lastFailedUrl; other codes are
    // ignored.
    switch (errorCode)
    {
    case TrackDownloader.ERROR_NO_STATUS:
    case TrackDownloader.ERROR_UNREACHABLE:
      this.audio.lastFailedUrl = url;
    }
  }
}
