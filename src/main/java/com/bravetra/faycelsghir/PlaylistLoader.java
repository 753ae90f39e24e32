package com.bravetra.faycelsghir;

/**
 * Handle the screens keep on the cache service (AudioCacheService implements it). Distinct from
 * the nested Playlist.PlaylistLoader of the playlist managers.
 */
public interface PlaylistLoader {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
