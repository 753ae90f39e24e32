package com.bravetra.faycelsghir;

/**
 * What a TrackDownloader got: the live stream's status, read from its server's status page.
 */
final class DownloadResult {

    final TrackInfo trackInfo;

    DownloadResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
