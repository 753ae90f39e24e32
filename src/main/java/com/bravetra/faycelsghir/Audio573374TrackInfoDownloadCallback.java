package com.bravetra.faycelsghir;

/**
 * Download callback for one track. A result shows its info. Only error codes -3 and -1 keep the
 * string; other codes are dropped.
 */
final class Audio573374TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback
{
  final AudioItem item;
  final Audio573374 audio;

  Audio573374TrackInfoDownloadCallback (Audio573374 param, AudioItem paramAudioItem) {
    this.audio = param;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    Audio573374.showTrackInfo(this.audio, this.item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -3:
    case -1:
      this.audio.lastBadHtml = paramString;
    }
  }
}
