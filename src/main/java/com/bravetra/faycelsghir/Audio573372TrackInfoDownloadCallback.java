package com.bravetra.faycelsghir;

/**
 * Download callback for one track. A result shows its info. Only error codes -3 and -1 keep the
 * string; other codes are dropped.
 */
final class Audio573372TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback
{
  final AudioItem item;
  final Audio573372 audio;

  Audio573372TrackInfoDownloadCallback (Audio573372 param, AudioItem paramAudioItem) {
    this.audio = param;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    Audio573372.showTrackInfo(this.audio, this.item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -3:
    case -1:
      this.audio.lastFetchedUrl = paramString;
    }
  }
}
