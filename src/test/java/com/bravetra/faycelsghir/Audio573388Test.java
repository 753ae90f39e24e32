/*
 * Drives the Audio573388 screen through JUnit tests run under Robolectric. The @Before method
 * launches the screen; tests act through ScreenTest's helpers and Robolectric shadows and check
 * the rows, player, dialogs, toasts, system sounds, the stored playlist status and the offline
 * cache. Here select is called with an explicit third argument, true in most tests and false where
 * the started intents are delivered by hand. Row indexes follow ROWS, and EPISODE is the key for
 * row 1's offline copy. The offered helper reads a row's menu so that one test can check which
 * actions the row offers.
 */
package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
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
 * Audio573388's jobs as a user drives them, the screen started from its launcher entry and hosted
 * by StartScreen: Robolectric's shadows stand in for the device (ShadowMediaPlayer plays every
 * source, ShadowMediaMetadataRetriever holds the tags, ShadowAppOpsManager the write-settings
 * grant behind Settings.System.canWrite, ShadowEnvironment the storage), a local HTTP server on
 * 127.0.0.1 for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573388Test extends ScreenTest {
    /**
     * URL of row 1: the cache key for its offline copy and the text expected after its title when
     * shared.
     */
    private static final String EPISODE = "http://audio.example.com/Audio573388/episode.mp3";
    /**
     * Row titles in list order: 0 Tone, 1 Episode, 2 Live radio, 3 One, 4 Two.
     */
    private static final List<String> ROWS = Arrays.asList("Tone", "Episode", "Live radio", "One", "Two");

    @Before
    public void start() throws Exception {
        start(Audio573388.class);
    }

    /**
     * Scans row i's menu in order and returns the first item whose group id equals group and whose
     * item id equals i, or null when none matches, including on an empty menu.
     */
    private MenuItem offered(int i, int group) {
        Menu menu = rowMenu(i);
        for (int k = 0; k < menu.size(); k++)
            if (menu.getItem(k).getGroupId() == group && menu.getItem(k).getItemId() == i)
                return menu.getItem(k);
        return null;
    }

    /** The asset plays from the playlist's folder, which the path names. */
    @Test
    public void theListShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals("Audio 573388", screen.getTitle().toString());
        assertEquals(ROWS, rows(screen));
        // Tapping row 0, an asset, plays it, shows pause instead of play, and makes only that
        // row's state view visible.
        tap(0);
        assertTrue(player.isPlaying());
        assertEquals("Tone", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndSeek() throws Exception {
        click(R.id.play);
        assertEquals("Tone", player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Episode", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", player.getCurrentItem().title);
        // The 1:00 total is the tone's 60000 ms duration in minutes:seconds.
        assertEquals("1:00", text(screen, R.id.time_total));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar listener is called directly as a user change to 30000, and run lets the
        // seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, player.getCurrentPosition());
        // 30000 ms is shown as 0:30.
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The repeat button's toast is checked first, then the menu item sets all-tracks repeat.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The second launch has its options menu built with MenuBuilder and prepared by hand; its
        // checked items must match the modes chosen on the first screen.
        Activity again = launch(Audio573388.class.getName());
        MenuBuilder options = new MenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        tap(1);
        menu(R.id.share);
        // After row 1 is tapped, menu sharing sends the current track's title followed by EPISODE.
        assertEquals("Listening to Episode " + EPISODE, sent());
        // Group 4 shares the given row; for the live stream the text ends with the stream URL.
        select(2, 4, true);
        assertEquals("Listening to Live radio http://radio.example.com/Audio573388/live", sent());
    }

    /** The live stream's first: Robolectric's showDialog prepares a dialog only when it creates it. */
    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        select(2, 6, true);
        assertEquals("Live radio\n\nSong, title", dialogText(R.id.title_text));
        // The live stream's title is joined to its current song after a blank line, and the status
        // text comes from the stream's status page on the local server.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)"));

        select(0, 6, true);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));

        // The artist tag is keyed by EPISODE and must be registered before the dialog for row 1 is
        // filled.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        select(1, 6, true);
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        // A remote track has no stream status, so the shared dialog's status text is emptied.
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoThatCannotBeReadIsToldInAToast() throws Exception {
        // An asset that cannot be opened makes the info lookup fail and show the toast.
        item(0).url = "missing.wav";
        select(0, 6, true);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    /** The download callback keeps the URL of a stream without status page; the fallback then shows the track alone. */
    @Test
    public void aLiveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        item(2).url = "http://missing.example.com/live";
        // The status page cannot be reached, so the first dialog already shows no stream status.
        select(2, 6, true);
        assertEquals("", dialogText(R.id.shoutcast_text));
        select(2, 6, true);
        // The second select must not ask the missing host again, so the count stays at 1.
        assertEquals(1, fetched("missing"));
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // With canWrite false, group 1 on row 1 shows a dialog whose positive button starts the
        // settings screen for a result.
        canWriteSettings(false);
        select(1, 1, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The settings intent's data carries this app's package name as a package URI.
        assertEquals("package:com.bravetra.faycelsghir", settings.getDataString());
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The result is delivered after the grant is turned on, then the storage request with code
        // 1 is answered with 0, PackageManager.PERMISSION_GRANTED; run drains what these answers
        // start before the next selects.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        run();
        select(1, 2, true);
        select(1, 3, true);
        // RingtoneManager types 1, 2 and 4, ringtone, notification and alarm, each need a default
        // URI after groups 1 to 3 are chosen.
        for (int type : new int[] {1, 2, 4})
            assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(app, type));

        // Even with both grants in place, the live stream is refused as alarm sound with a toast.
        select(2, 3, true);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /** A relaunch reads the saved list without fetching its feed; refresh fetches and saves it. */
    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        assertEquals(ROWS, rows(launch(Audio573388.class.getName())));
        assertEquals(1, fetched("feeds.example.com"));
        // The relaunch above kept the count at 1 from the first start; refresh fetches again,
        // making it 2, and stores the SAVED status.
        menu(R.id.refresh);
        assertEquals(2, fetched("feeds.example.com"));
        assertEquals(PlaylistStatus.SAVED, Audio573388_PlaylistManager.getStoredStatus(screen));
        assertEquals(ROWS, rows(screen));
    }

    @Test
    public void downloadThenDeleteTheOfflineCopy() throws Exception {
        // Group 12 downloads row 1; the file at the cache's path for EPISODE must exist and the
        // row must read Available offline.
        select(1, 12, true);
        assertEquals("Available offline", cacheState(1));
        String path = AudioCacheService.getCache("audio_cache.dat").getPath(EPISODE);
        assertTrue(new File(path).exists());
        // Group 19 deletes the copy, its file, and the row's label.
        select(1, 19, true);
        assertFalse(new File(path).exists());
        assertEquals("", cacheState(1));
        // Once the copy is gone, row 1's menu must again hold an item in group 12 that matches
        // through offered.
        assertNotNull(offered(1, 12));
    }

    @Test
    public void cacheAndPlayPlaysTheDownloadedCopy() throws Exception {
        // Group 11 downloads and plays; isStreaming false shows the player used the local copy.
        select(1, 11, true);
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        assertEquals("Available offline", cacheState(1));
    }

    /** The download is held back, so the cancel reaches the downloader first. */
    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        select(1, 12, false);
        idle();
        // With false, the download's intent is held, so the row still reads Waiting to download.
        assertEquals("Waiting to download", cacheState(1));
        select(1, 13, false);
        List<Intent> held = started();
        // The last held intent is the cancel from group 13; remove takes it off the list, and it
        // goes to a newly built FileDownloader with start id 2.
        Robolectric.buildService(FileDownloader.class, held.remove(held.size() - 1)).create().startCommand(0, 2);
        // The rest of the held intents, the download among them, are delivered only after the
        // cancel.
        held.forEach(app::startService);
        run();
        // After run drains the service work, the cache state for EPISODE is CANCELLED and the row
        // label is cleared.
        assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheService.getCache("audio_cache.dat").getState(EPISODE));
        assertEquals("", cacheState(1));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsToIt() throws Exception {
        menu(R.id.goto_current_track);
        // Before any track is current, the menu item only shows the toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tap(4);
        list().scrollToPosition(0);
        idle();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        assertTrue(rows.findLastVisibleItemPosition() < 4);
        menu(R.id.goto_current_track);
        // After the menu item, row 4, the playing track, is the last row fully visible.
        assertEquals(4, rows.findLastCompletelyVisibleItemPosition());
    }
}
