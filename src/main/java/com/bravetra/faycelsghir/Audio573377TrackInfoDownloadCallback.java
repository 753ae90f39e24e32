package com.bravetra.faycelsghir;

final class Audio573377TrackInfoDownloadCallback implements TrackDownloader.DownloadCallback {
    final Audio573377 audio;
    final AudioItem item;

    Audio573377TrackInfoDownloadCallback(Audio573377 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
        Audio573377.access$3300(audio, item, result);
    }

    @Override
    public void onError(String url, int downloadResult) {
        // A stream without status (-3) or out of reach (-1) is not asked again; a cancel (-2) is.
        if ((downloadResult == -3) || (downloadResult == -1)) {
            audio.lastHtml = url;
        }
    }
}
