package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.getCache) to that file in
 * the app's files directory. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started through startForegroundService, so it posts its own notification at once. */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, R.id.audio_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        try {
            AudioCacheService.getCache(filename).save(getFileStreamPath(filename));
            AudioCacheLoader.reply(this, intent, "com.example.player.AudioCacheSaver.broadcast.SAVED");
        } catch (Exception e) {
            AudioCacheLoader.reply(this, intent, "com.example.player.AudioCacheSaver.broadcast.ERROR");
        }
    }
}
