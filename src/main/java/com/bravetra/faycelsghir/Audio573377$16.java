package com.bravetra.faycelsghir;

final class Audio573377$16 implements HtmlFetchTask.DownloadCallback {
    final Audio573377 audio;
    final AudioItem item;

    Audio573377$16(Audio573377 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onDownloaded(TrackData trackData) {
        Audio573377.access$3300(audio, item, trackData);
    }

    @Override
    public void onResult(String html, int downloadResult) {
        // Keep the page only for these result codes.
        if ((downloadResult == -3) || (downloadResult == -1)) {
            audio.lastHtml = html;
        }
    }
}
