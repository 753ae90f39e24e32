/*
 * Each test begins on a newly started Audio573378 screen and drives it through taps, button
 * clicks, row context-menu selections and options-menu items. It checks the player, row views,
 * toasts, dialogs and started intents. The list has three tracks and no feed, so refresh is
 * missing from the menu but still works when fired. Ringtone tests must grant or refuse
 * write-settings and storage in the order the screen asks for them, then start the queued intents
 * by hand. Kept modes are checked on a second launched instance.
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
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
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
 * Audio573378's jobs as a user drives them, the screen started from its launcher entry and hosted
 * by StartScreen: Robolectric's shadows stand in for the device (ShadowMediaPlayer plays every
 * source, ShadowMediaMetadataRetriever holds the tags, ShadowAppOpsManager the write-settings
 * grant behind Settings.System.canWrite, ShadowEnvironment the storage), a local HTTP server on
 * 127.0.0.1 for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573378Test extends ScreenTest {
    /**
     * The Episode row's URL. It keys the injected tags, the cache path, the shared text and each
     * ringtone intent's AudioItem.
     */
    private static final String EPISODE = "http://audio.example.com/Audio573378/episode.mp3";
    /**
     * Titles in list order, compared whole with rows(screen).
     */
    private static final List<String> TRACKS = Arrays.asList("Tone", "Episode", "Live radio");

    /**
     * Runs before every test, so each test starts from the same fresh screen.
     */
    @Before
    public void start() throws Exception {
        start(Audio573378.class);
    }

    @Test
    public void theListShowsItsTracksAndATapPlaysOne() throws Exception {
        assertEquals("Audio 573378", screen.getTitle().toString());
        assertEquals(TRACKS, rows(screen));

        // Row index 1 is "Episode" in the zero-based TRACKS.
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Episode", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // The playing row's state view is visible.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndSeek() throws Exception {
        click(R.id.play);
        assertEquals("Tone", player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Episode", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", player.getCurrentItem().title);
        // time_total is in m:ss, so "1:00" is 60000 ms, and the later 30000 ms seek reads "0:30".
        assertEquals("1:00", text(screen, R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, the way a drag would report 30000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        // Stopping brings the play button back.
        assertTrue(shown(screen, R.id.play));
    }

    /** While the player holds no list of this screen, previous and next only move the selection. */
    @Test
    public void previousAndNextWithoutPlaybackOnlyMoveTheSelection() throws Exception {
        // Clearing the player's list means next and prev below start nothing.
        player.setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // Three nexts and one prev leave Episode, at index 1, selected. That holds when the
        // selection starts at row 0 and stops at the last row, index 2, instead of wrapping.
        assertTrue(player.isStopped());
        click(R.id.play);
        // Play then starts the selected row, not the first one.
        assertEquals("Episode", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        // Here a single repeat click gives one-track repeat, with its own toast text.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // A second instance with a menu inflated and prepared by hand shows that both modes
        // outlast the first activity.
        Activity again = launch(Audio573378.class.getName());
        MenuBuilder options = new MenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        click(R.id.share);
        // With no track playing, the text carries no title or URL.
        assertEquals("Listening to Audio", sent());
        tap(1);
        click(R.id.share);
        // Once a track plays, its title and URL follow "Listening to".
        assertEquals("Listening to Episode " + EPISODE, sent());
        select(2, 4);
        // Sharing from row 2's context menu uses that row's URL.
        assertEquals("Listening to Live radio http://radio.example.com/Audio573378/live", sent());
    }

    /** The live stream's first: Robolectric's showDialog prepares a dialog only when it creates it. */
    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        select(2, 6);
        assertEquals("Live radio\n\nSong, title", dialogText(R.id.title_text));
        // The live stream's title and status text come from its status page.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)"));

        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));

        // The tag is injected before the select so the retriever finds an artist for the Episode
        // URL.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        select(1, 6);
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
    }

    /**
     * A stream without status page shows its own info and is not asked again; an asset that cannot
     * be opened shows its own info; a progress dialog left without its track is closed with a toast.
     */
    @Test
    public void trackInfoThatCannotBeFetched() throws Exception {
        item(2).url = "http://missing.example.com/live";
        // A stream whose status page is missing still gets a dialog with its own title and an
        // empty status text.
        select(2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        select(2, 6);
        // The second select did not request the missing page again.
        assertEquals(1, fetched("missing"));
        assertEquals("A live stream", dialogText(R.id.description_text));

        // Pointing Tone at a missing asset still gives a dialog with the title and an empty
        // artist.
        item(0).url = "missing.wav";
        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.artist_text));

        // Showing dialog 3 directly, with no lookup pending, ends in the toast.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        canWriteSettings(false);
        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The write-settings grant is asked for through the system settings action, with this
        // package as the data URI.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        canWriteSettings(true);
        // The grant is switched on before the result arrives, so the screen moves on to asking for
        // storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Request code 1 with result 0, PackageManager.PERMISSION_GRANTED, answers the storage
        // request.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        select(1, 2, false);
        select(1, 3, false);
        // started() gathers every intent the screen queued. Three means one for each sound
        // selection, each carrying Episode as an AudioItem.
        List<Intent> intents = started();
        assertEquals(3, intents.size());
        for (Intent intent : intents) {
            assertEquals(EPISODE, ((AudioItem) intent.getParcelableExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_ITEM")).url);
            app.startService(intent);
        }
        run();
        // 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        for (int type : new int[] {1, 2, 4})
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void noSoundIsSetForALiveStreamOrWithoutTheGrants() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        select(2, 3);
        // A live stream is refused with a toast naming the alarm sound.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        select(1, 2);
        // Result -1 is PERMISSION_DENIED, so the storage refusal reaches the screen.
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        canWriteSettings(false);
        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Exactly one activity was started for a result, with request code 2, and none followed
        // after the negative button.
        assertEquals(2, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // The refusals left no intent queued.
        assertTrue(started().isEmpty());
    }

    /** Its list has no feed, so the menu offers no refresh; a refresh still goes through its manager. */
    @Test
    public void refreshGoesThroughItsManager() throws Exception {
        MenuBuilder options = new MenuBuilder(screen);
        // The menu is built directly on a bare MenuBuilder so its items can be looked up.
        screen.onCreateOptionsMenu(options);
        assertNull(options.findItem(R.id.refresh));
        tap(1);
        // The refresh id is fired even though the menu lacks it.
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio573378_PlaylistManager.getStatus(screen));
        assertEquals(TRACKS, rows(screen));
        assertTrue(player.isPlaying());
        // Refreshing keeps playback going on the same track, index 1.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void downloadThenDeleteTheOfflineCopy() throws Exception {
        // Row 1's context menu offers items 11 and 12.
        assertTrue(groups(1).containsAll(Arrays.asList(11, 12)));
        select(1, 12);
        // After item 12, row 1 reads "Available offline" and its cached file exists.
        assertEquals("Available offline", cacheState(1));
        String path = AudioCacheService.getCache("audio_cache.dat").getPath(EPISODE);
        assertTrue(new File(path).exists());

        // Item 19 removes the file and clears the label.
        select(1, 19);
        assertFalse(new File(path).exists());
        assertEquals("", cacheState(1));
    }

    @Test
    public void cacheAndPlayPlaysTheDownloadedCopy() throws Exception {
        select(1, 11);
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        // isStreaming false shows item 11 plays the local copy.
        assertFalse(player.isStreaming());
        assertEquals("Available offline", cacheState(1));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        select(1, 12, false);
        idle();
        // The download is queued but not yet run.
        assertEquals("Waiting to download", cacheState(1));
        select(1, 13, false);
        List<Intent> intents = started();
        // The last intent, from item 13, is read without removing it, so subList below skips it
        // and the list stays whole.
        Intent cancel = intents.get(intents.size() - 1);
        // It reaches a directly built FileDownloader, with flags 0 and start id 2, before the
        // queued download intents start. That order is what leaves CANCELLED.
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 2);
        for (Intent intent : intents.subList(0, intents.size() - 1))
            app.startService(intent);
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheService.getCache("audio_cache.dat").getState(EPISODE));
        assertEquals("", cacheState(1));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsToIt() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tap(2);
        list().scrollToPosition(0);
        idle();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // This confirms row 2 is off screen before the menu item is used.
        assertTrue(rows.findLastVisibleItemPosition() < 2);
        menu(R.id.goto_current_track);
        // The menu item scrolls until row 2 is the last row fully in view.
        assertEquals(2, rows.findLastCompletelyVisibleItemPosition());
    }
}
