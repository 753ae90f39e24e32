package com.bravetra.faycelsghir;

/**
 * One entry of an audio cache index: the state of a track, whether its file is downloaded, where
 * the file lives, and the stored progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String filePath = "";
    public String tempPath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
