/*
 * Runs SetRingtoneService directly on an intent like the one a screen sends, and checks the local
 * broadcasts it answers with. set builds the intent, handles it on the test thread and idles the
 * main looper so the answers arrive. The receiver keeps the last part of each action. The test
 * then checks that the default notification sound is a MediaStore row flagged as a notification
 * only, under Notifications, with the asset's size, and that a missing asset answers ERROR.
 */
package com.bravetra.faycelsghir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Setting a track as a sound, as a screen starts it. Robolectric's shadows stand in for the device
 * (external storage, the MediaStore content resolver, system settings, local broadcasts); the
 * track is the asset Audio573372/tone.wav.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    private void set(String url, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_ITEM", new AudioItem(url, "Tone", "", AudioItem.TrackType.ASSET))
                .putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_FOLDER", "Audio573372")
                .putExtra("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work at once instead of on a worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheDefaultSoundOrAnswersError() throws Exception {
        IntentFilter filter = new IntentFilter("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.bravetra.faycelsghir.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the text after the last dot, e.g. RINGTONE_SET from
                // com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET.
                answers.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);

        set("tone.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET"), answers);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // getUriWithoutUserId strips a user id from the authority of the default URI before the
        // resolver queries it.
        Cursor row = context.getContentResolver().query(ContentProvider.getUriWithoutUserId(uri), new String[] {MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        // The flags 1 0 0 mean the row is marked as a notification only.
        assertEquals("1 0 0 Notifications", row.getInt(0) + " " + row.getInt(1) + " " + row.getInt(2) + " " + row.getString(3));
        row.close();
        // The stored sound must be the same length as the asset.
        assertEquals(context.getAssets().open("Audio573372/tone.wav").readAllBytes().length,
                context.getContentResolver().openInputStream(ContentProvider.getUriWithoutUserId(uri)).readAllBytes().length);

        set("missing.wav", RingtoneManager.TYPE_RINGTONE);
        // An asset that is not there adds ERROR after the first answer.
        assertEquals(List.of("RINGTONE_SET", "ERROR"), answers);
    }
}
