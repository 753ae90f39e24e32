/*
 * Turns one request into a file and a default sound. It picks the public folder from the type,
 * opens the source and builds the MediaStore row, then either lets the store create the file (API
 * 29 on) or writes it itself under the public folder and registers its path. It copies the bytes
 * and sets the default only once a row URI exists. Every request ends in exactly one local
 * broadcast, whatever failed on the way.
 */
package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset of the
 * playlist's folder, or a URL) to the matching public folder of external storage, adds it to the
 * MediaStore with the matching flag and makes it the default. Answers RINGTONE_SET or ERROR.
 * From API 29 on, the file is created and written through the MediaStore.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.bravetra.faycelsghir.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the copy finishes and a row exists, so any early exit reports
        // failure.
        String action = BROADCAST_ERROR;
        try {
            // Any type other than alarm or notification falls to the ringtones folder.
            String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = new File(Uri.parse(item.url).getPath()).getName();
            // An asset is read from the folder extra joined to the item's url: folder F and url
            // "tone.wav" open "F/tone.wav".
            InputStream in = item.isAsset() ? getAssets().open(intent.getStringExtra(EXTRA_AUDIO_FOLDER) + "/" + item.url)
                    : new URL(item.url).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // At most one of the three flags is true; an unknown type sets none, yet still lands
            // in the ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore owns the file in the public folder; it is written through the store.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = getContentResolver().insert(table, values);
                out = getContentResolver().openOutputStream(uri);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(folder);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Drops any earlier row for the same path, so setting the same file again replaces
                // its entry rather than keeping the old one.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                uri = getContentResolver().insert(table, values);
                // Overwrites a file of the same name already in the folder.
                out = new FileOutputStream(file);
            }
            // The copy runs in 8 KB chunks until read returns -1; both streams are closed even
            // when a read or write throws.
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            finally {
                in.close();
                out.close();
            }
            // A failed insert leaves the file written but the default unchanged and the answer
            // ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        }
        catch (Exception e) {
            // Every failure, from a missing item to an unreadable source or storage error, ends
            // here with the ERROR answer.
            e.printStackTrace();
        }
        // Sent on every path with the default category, through the app-local broadcaster only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
