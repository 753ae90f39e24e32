package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache index AUDIO_CACHE_FILENAME (the
 * registered map, else the file) and saves that file. Answers SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);

            CacheItem item = cache.item(intent.getStringExtra("com.example.player.extra.KEY"));
            item.cached = true;
            item.state = CacheItem.CacheState.DOWNLOADED;
            item.filePath = intent.getStringExtra("com.example.player.extra.PATH");
            cache.save(file);
            AudioCacheLoader.reply(this, intent, "com.example.player.AudioCacheUpdater.broadcast.SAVED");
        } catch (Exception e) {
            AudioCacheLoader.reply(this, intent, "com.example.player.AudioCacheUpdater.broadcast.ERROR");
        }
    }
}
