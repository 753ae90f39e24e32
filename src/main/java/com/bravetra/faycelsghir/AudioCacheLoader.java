package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache index named by FILENAME from the app's files directory and registers it with
 * AudioCacheService.registerCache. Answers LOADED, FILE_NOT_FOUND or ERROR, echoing the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Local broadcast of a cache helper's result, carrying every extra of the request. */
    static void reply(Context context, Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            reply(this, intent, "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            return;
        }

        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
            reply(this, intent, "com.example.player.AudioCacheLoader.broadcast.LOADED");
        } catch (Exception e) {
            reply(this, intent, "com.example.player.AudioCacheLoader.broadcast.ERROR");
        }
    }
}
