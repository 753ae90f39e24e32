package com.bravetra.faycelsghir;

/**
 * What a track-info lookup found: the tags of a file (song title, artist, album, year), or the
 * status of a live stream's server (online or not, listeners, bitrate and the song on air).
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    String songTitle;
    String artist;
    String album;
    String year;
    /** 1 while the stream is online, 0 when it is offline. */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;

    /**
     * The shared marker for a lookup that found nothing; callers compare it by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when there is no title.
     */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
