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
        Audio573377.showTrackInfo(audio, item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        // A stream without status or out of reach is not asked again; a cancel is.
        if ((errorCode == TrackDownloader.ERROR_NO_STATUS)
                || (errorCode == TrackDownloader.ERROR_UNREACHABLE)) {
            audio.lastFailedUrl = url;
        }
    }
}
