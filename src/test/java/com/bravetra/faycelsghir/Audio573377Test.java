/*
 * Each test begins on a newly started Audio573377 screen and plays it as a user would, through
 * taps, button clicks, row context-menu selections and options-menu items. It then checks the
 * player, the row views, toasts, dialogs and the activities and services the screen started. Tests
 * that check what is kept call launch to open a second instance and compare it with the first.
 * Ringtone tests must grant or refuse write-settings and storage in the order the screen asks for
 * them. Queued service intents are then started by hand.
 */
package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio573377's jobs as a user drives them: the screen is started from its launcher entry and
 * hosted by StartScreen. Robolectric's shadows stand in for the device: ShadowMediaPlayer plays
 * every source, ShadowMediaMetadataRetriever holds the tags, ShadowAppOpsManager the grant behind
 * Settings.System.canWrite, ShadowEnvironment the storage; a local server on 127.0.0.1 is the
 * network.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573377Test extends ScreenTest {
    /**
     * The Episode row's URL. It keys the injected tags, the cache path and the shared text, so it
     * must stay equal to the URL the screen holds for that track.
     */
    private static final String EPISODE = "http://audio.example.com/Audio573377/episode.mp3";
    /**
     * Titles in list order; rows(screen) is compared with the whole list, so a track added to the
     * screen must be added here too.
     */
    private static final List<String> TRACKS = Arrays.asList("Tone", "Episode", "Live radio", "One", "Two");

    /**
     * Runs before every test, so no test depends on the state another one left.
     */
    @Before
    public void start() throws Exception {
        start(Audio573377.class);
    }

    /** Row i's view with that id: its text, or "" while it is hidden. */
    private String row(int i, int id) {
        // Visibility is checked first, so a hidden view reads "" whatever text it holds. A visible
        // view that is not a TextView, such as row_state, reads "shown".
        View view = row(i).findViewById(id);
        return view.getVisibility() != View.VISIBLE ? "" : view instanceof TextView ? ((TextView) view).getText().toString() : "shown";
    }

    private List<Intent> sounds() {
        // Collects only SetRingtoneService intents from the started-service queue.
        List<Intent> intents = new ArrayList<>();
        // Each getNextStartedService call removes one intent until null, so a later call sees only
        // services started since this one. Other services' intents are consumed here and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().endsWith("SetRingtoneService"))
                intents.add(intent);
        return intents;
    }

    @Test
    public void theListAndATapThatPlaysATrack() throws Exception {
        assertEquals("Audio 573377", screen.getTitle().toString());
        assertEquals(TRACKS, rows(screen));
        assertEquals("A remote audio file", row(1, R.id.row_description));

        // Row index 1 is "Episode", since TRACKS is zero-based.
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Episode", text(screen, R.id.track_title));
        assertTrue(StartScreen.shown(screen, R.id.pause));
        assertFalse(StartScreen.shown(screen, R.id.play));
        // Only the playing row shows its state view; row 0's is hidden and reads "".
        assertEquals("shown", row(1, R.id.row_state));
        assertEquals("", row(0, R.id.row_state));
    }

    @Test
    public void playPausePreviousNextSeekAndStop() throws Exception {
        // With nothing selected, play starts the first track, "Tone".
        click(R.id.play);
        assertEquals("Tone", player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Episode", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", player.getCurrentItem().title);
        // time_total is in m:ss, so "1:00" is 60000 ms; that is why the 30000 ms seek below reads
        // "0:30".
        assertEquals("1:00", text(screen, R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, the way a drag would report 30000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        // Stopping resets the shown time to 0:00 and brings back the play button.
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(StartScreen.shown(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getShuffleMode());
        // Two repeat clicks are needed to reach all-track repeat from the starting mode; the toast
        // text names that mode.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // A second instance with a menu inflated and prepared by hand shows that both modes set
        // above outlast the first activity.
        Activity again = launch(Audio573377.class.getName());
        MenuBuilder options = new MenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        tap(1);
        click(R.id.share);
        // The shared text is "Listening to", the title and the URL, for the track now playing.
        assertEquals("Listening to Episode " + EPISODE, sent());
        // Sharing from row 2's context menu sends that row's own URL, not the playing track's.
        select(2, 4);
        assertEquals("Listening to Live radio http://radio.example.com/Audio573377/live",
                sent());
    }

    /** The live stream's first: Robolectric's showDialog prepares a dialog only when it creates it. */
    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        select(2, 6);
        assertEquals("Live radio\n\nSong, title", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)\nPeak listeners: 10"));
        // The status page of the live stream was requested exactly once.
        assertEquals(1, fetched("radio.example.com/7.html"));

        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));

        // The tag is injected before the select so the retriever finds an album for the Episode
        // URL.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        select(1, 6);
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("Album", dialogText(R.id.album_text));
    }

    /** The progress dialog goes and a toast tells; a stream without status page is not asked again. */
    @Test
    public void trackInfoThatCannotBeRead() throws Exception {
        // Pointing Tone at an asset that does not exist makes its info unreadable.
        item(0).url = "missing.wav";
        select(0, 6);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        // Dialog 3 is no longer held by the activity after the failure.
        assertNull(shadowOf(screen).getDialogById(3));

        item(2).url = "http://missing.example.com/live";
        select(2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        // The second select on the same stream shows the track's description, and the count below
        // stays 1, so the status page was not asked for again.
        select(2, 6);
        assertEquals("A live stream", dialogText(R.id.description_text));
        assertEquals(1, fetched("missing"));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Without the write-settings grant, the first request shows a dialog; its positive button
        // opens the system screen for this package, started for a result.
        canWriteSettings(false);
        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:com.bravetra.faycelsghir", settings.getDataString());

        canWriteSettings(true);
        // The grant is switched on before the result arrives, so the screen moves on to asking for
        // storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Request code 1 with result 0, which is PackageManager.PERMISSION_GRANTED, answers that
        // storage request.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        select(1, 2, false);
        select(1, 3, false);
        List<Intent> intents = sounds();
        // One intent for each of the three sound selections.
        assertEquals(3, intents.size());
        for (Intent intent : intents) {
            assertEquals("Audio573377", intent.getStringExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_FOLDER"));
            // The queued intents are started by hand, and run() lets the service do its work
            // before the defaults are read.
            app.startService(intent);
        }
        run();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    /** A live stream, a refused storage grant, a refused write-settings screen: no sound is set. */
    @Test
    public void noSoundIsSetWhenTheScreenRefusesOrIsRefused() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // A live stream is refused with a toast before any grant is asked for.
        select(2, 1);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        select(1, 2);
        // Result -1 is PERMISSION_DENIED, so the storage refusal reaches the screen.
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        canWriteSettings(false);
        select(1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Exactly one activity was started for a result in this test, with request code 2, and
        // none followed after the negative button.
        assertEquals(2, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // None of the three refusals left a ringtone intent behind.
        assertTrue(sounds().isEmpty());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        // Starting the screen fetched the feed once.
        assertEquals(1, fetched("feeds.example.com"));
        menu(R.id.refresh);
        assertEquals(2, fetched("feeds.example.com"));
        // The refreshed list was expanded again and saved.
        assertEquals(PlaylistStatus.SAVED, Audio573377_PlaylistManager.getStatus(screen));
        assertEquals(TRACKS, rows(screen));

        assertEquals(TRACKS, rows(launch(Audio573377.class.getName())));
        // The second launch reads the saved list, so the feed count stays at 2.
        assertEquals(2, fetched("feeds.example.com"));
    }

    @Test
    public void downloadThenDeleteTheOfflineCopy() throws Exception {
        // Row 1's context menu offers items 11 and 12.
        assertTrue(groups(1).containsAll(Arrays.asList(11, 12)));
        // After item 12, row 1 reads "Available offline" and its cached file exists on disk.
        select(1, 12);
        assertEquals("Available offline", row(1, R.id.row_cache_state));
        String path = AudioCacheService.getCache("audio_cache.dat").getPath(EPISODE);
        assertTrue(new File(path).exists());

        // Item 19 removes both the file and the row's label.
        select(1, 19);
        assertFalse(new File(path).exists());
        assertEquals("", row(1, R.id.row_cache_state));
    }

    /** The cache sync that the screen runs once its cache service is bound drops a copy whose file is gone. */
    @Test
    public void anOfflineCopyWhoseFileIsGoneIsNoLongerShown() throws Exception {
        select(1, 12);
        // The file is deleted behind the cache's back, so only the relaunch's sync can notice it.
        assertTrue(new File(AudioCacheService.getCache("audio_cache.dat").getPath(EPISODE)).delete());
        screen = launch(Audio573377.class.getName());
        assertEquals("", row(1, R.id.row_cache_state));
        // Item 12 is offered again once the copy is dropped.
        assertTrue(groups(1).contains(12));
    }

    @Test
    public void cacheAndPlayPlaysTheDownloadedCopy() throws Exception {
        select(1, 11);
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        // isStreaming false shows the player uses the local copy made by item 11.
        assertFalse(player.isStreaming());
        assertEquals("Available offline", row(1, R.id.row_cache_state));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        select(1, 12, false);
        idle();
        // The download is queued but not yet run, so the row reads "Waiting to download".
        assertEquals("Waiting to download", row(1, R.id.row_cache_state));
        select(1, 13, false);
        List<Intent> intents = started();
        // The last started intent, from item 13, is delivered first to a directly built
        // FileDownloader with flags 0 and start id 2. remove also drops it from the list, so the
        // loop below starts only the earlier intents.
        Robolectric.buildService(FileDownloader.class, intents.remove(intents.size() - 1)).create().startCommand(0, 2);
        for (Intent intent : intents)
            app.startService(intent);
        run();
        // Because that intent came before the queued download, the cache records CANCELLED and the
        // row label clears.
        assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheService.getCache("audio_cache.dat").getState(EPISODE));
        assertEquals("", row(1, R.id.row_cache_state));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsToIt() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tap(4);
        list().scrollToPosition(0);
        idle();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // This confirms row 4 is off screen before the menu item is used.
        assertTrue(rows.findLastVisibleItemPosition() < 4);
        menu(R.id.goto_current_track);
        // The menu item scrolls until row 4 is the last row fully in view.
        assertEquals(4, rows.findLastCompletelyVisibleItemPosition());
    }
}
