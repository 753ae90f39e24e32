/*
 * Drives the jobs that Audio573372 and Audio573384 share through their views, as a user would: the
 * track list, the transport buttons and seek bar, shuffle and repeat, sharing, track info, setting
 * sounds, offline copies and scrolling to the current track. The parameterized runner makes one
 * instance for each row of screens(). @Before starts that screen through ScreenTest.start, which
 * sets screen and player. Tests that loop over withTwoOthers use switchTo to check the same job on
 * three screens for each parameter, each screen started afresh.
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
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.SeekBar;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that Audio573372 and Audio573384 share, step for step, as a user drives them; each
 * screen's own jobs stay in its own test. The screen is started from its launcher entry and hosted
 * by StartScreen: Robolectric's shadows stand in for the device (ShadowMediaPlayer plays every
 * source, ShadowMediaMetadataRetriever holds the tags, ShadowAppOpsManager the write-settings
 * grant behind Settings.System.canWrite, ShadowEnvironment the storage), a local HTTP server on
 * 127.0.0.1 for the network.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTest {
    /**
     * The prefix of the extras SetRingtoneService reads; adding AUDIO_ITEM, AUDIO_FOLDER or
     * RINGTONE_TYPE gives the full key.
     */
    private static final String RINGTONE = "com.bravetra.faycelsghir.SetRingtoneService.";

    private final Class<? extends Activity> screenClass;
    private final int number;
    private final String episode;
    /** This screen and two of the other four with the controls, for the jobs that all six share. */
    private final List<Class<? extends Activity>> withTwoOthers;

    /**
     * The # pattern formats the number without grouping, so a run is named Audio573372 rather than
     * Audio573,372.
     */
    @Parameters(name = "Audio{1,number,#}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio573372.class, 573372}, {Audio573384.class, 573384}});
    }

    public ScreenJobsTest(Class<? extends Activity> type, int number) {
        screenClass = type;
        this.number = number;
        episode = String.format("http://audio.example.com/Audio%d/episode.mp3", number);
        // The first entry is this screen itself, so the first switchTo in each loop leaves the
        // running screen in place.
        withTwoOthers = number == 573372 ? Arrays.asList(Audio573372.class, Audio573377.class, Audio573378.class)
                : Arrays.asList(Audio573384.class, Audio573387.class, Audio573388.class);
    }

    @Before
    public void start() throws Exception {
        start(screenClass);
    }

    /** Ends the app and starts that screen, unless it is the one that runs. */
    private void switchTo(Class<? extends Activity> type) throws Exception {
        // The class is compared, not the instance, so a screen of the same type already running is
        // reused.
        if (type != screen.getClass()) {
            unhost();
            start(type);
        }
    }

    @Test
    public void theListShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals(String.format("Audio %d", number), screen.getTitle().toString());
        // The row order the tests rely on: 0 is an asset, 1 a remote file, 2 a live stream.
        assertEquals(Arrays.asList("Tone", "Episode", "Live radio", "One", "Two"), rows(screen));
        assertEquals("A remote audio file", rowText(1, R.id.row_description));

        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Episode", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // Only the playing row shows its state; the others are INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndSeek() throws Exception {
        // Play with no current track starts the first row, Tone; prev from Episode returns to it
        // and keeps playing.
        click(R.id.play);
        assertEquals("Tone", player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Episode", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        assertEquals("1:00", text(screen, R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms must reach the
        // player and read 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    /** The time of a paused track blinks until the screen ends (on this screen and two others). */
    @Test
    public void theBlinkOfAPausedTrackEndsWithTheScreen() throws Exception {
        // The first argument of each assert names the screen, so a failure shows which of the
        // three screens broke.
        for (Class<? extends Activity> type : withTwoOthers) {
            switchTo(type);
            tap(0);
            click(R.id.pause);
            View time = screen.findViewById(R.id.time_current);
            // Ends the current screen as Android would and takes its controller off the list. If
            // the blink still ran, one of the two 500 ms steps on the main looper would find the
            // time hidden.
            screens.remove(screens.size() - 1).pause().stop().destroy();
            for (int k = 0; k < 2; k++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertEquals(type.getSimpleName(), View.VISIBLE, time.getVisibility());
            }
        }
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        click(R.id.play);
        // Stopping from the menu shows play again and resets the time to 0:00.
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getShuffleMode());
        // Shuffle is turned off again from the menu, so the new screen must show shuffle_mode_off
        // checked.
        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // A second launch builds and prepares its own options menu, so the checked items show the
        // modes kept beyond the screen that set them.
        Activity again = launch(screenClass.getName());
        MenuBuilder options = new MenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    /**
     * Shuffle on redraws the rows in the player's new order, so a tap plays the track its row
     * shows: on this screen and two of the other four with the controls (77 and 78 with 72, 87
     * and 88 with 84), each started afresh.
     */
    @Test
    public void afterShuffleTheRowsShowThePlayersOrderAndATapPlaysTheShownTrack() throws Exception {
        for (Class<? extends Activity> type : withTwoOthers) {
            switchTo(type);
            // After the shuffle, row 2 must be what plays, and every row i must match item i of
            // the player's list.
            menu(R.id.shuffle_mode_on);
            List<String> shown = rows(screen);
            tap(2);
            assertEquals(type.getSimpleName(), shown.get(2), player.getCurrentItem().title);
            Playlist played = player.getPlaylist();
            assertEquals(shown.size(), played.size());
            for (int i = 0; i < shown.size(); i++)
                assertEquals(type.getSimpleName(), shown.get(i), played.getItem(i).title);
        }
    }

    /**
     * The track that the launching intent asks for plays once, and not again when the screen is
     * recreated (on this screen and two others).
     */
    @Test
    public void theTrackTheIntentAsksForPlaysOnceNotAgainOnARestart() throws Exception {
        for (Class<? extends Activity> type : withTwoOthers) {
            // Each screen gets a fresh host, and player is read from it again because start() is
            // not used here.
            unhost();
            host();
            player = (AudioService) bound.get(AudioService.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                    new Intent(Intent.ACTION_MAIN).setClassName(app, type.getName()).putExtra("AutoPlayTrack", 1));
            screens.add(controller.setup());
            screen = controller.get();
            run();
            assertEquals(type.getSimpleName(), rows(screen).get(1), player.getCurrentItem().title);
            click(R.id.pause);
            // The recreated screen gets the same intent with the extra still in it, yet the player
            // stays paused, so the request is acted on only once.
            screen = controller.recreate().get();
            run();
            assertTrue(type.getSimpleName(), player.isPaused());
        }
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        tap(1);
        menu(R.id.share);
        // The share text is "Listening to", the title and the URL; group 4 on row 2 shares the
        // live stream.
        assertEquals("Listening to Episode " + episode, sent());
        select(2, 4);
        assertEquals(String.format("Listening to Live radio http://radio.example.com/Audio%d/live", number), sent());
    }

    /** The live stream's first: Robolectric's showDialog prepares a dialog only when it creates it. */
    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        // Group 6 opens track info; for the live stream it also reads the status page
        // radio.example.com/7.html.
        select(2, 6);
        assertEquals("Live radio\n\nSong, title", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)"));
        assertTrue(requests.contains("radio.example.com/7.html"));

        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));

        // The artist tag is set for the episode URL before the dialog reads it.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        select(1, 6);
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Without the write-settings grant, the positive button opens the system's write-settings
        // page for this package.
        canWriteSettings(false);
        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        canWriteSettings(true);
        // Coming back with the grant asks for storage next; result 0 is PERMISSION_GRANTED.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        // Without run, the services stay queued so started() can collect all three intents.
        select(1, 2, false);
        select(1, 3, false);
        List<Intent> intents = started();
        assertEquals(3, intents.size());
        for (int k = 0; k < 3; k++) {
            assertEquals(episode, ((AudioItem) intents.get(k).getParcelableExtra(RINGTONE + "AUDIO_ITEM")).url);
            assertEquals(String.format("Audio%d", number), intents.get(k).getStringExtra(RINGTONE + "AUDIO_FOLDER"));
            // Groups 1, 2 and 3 map to sound types 1, 2 and 4, RingtoneManager's TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM.
            assertEquals(new int[] {1, 2, 4}[k], intents.get(k).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
            // The queued intents are started by hand, then run lets them finish before each
            // default is read.
            app.startService(intents.get(k));
        }
        run();
        for (int type : new int[] {1, 2, 4})
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void noSoundIsSetForALiveStreamOrWithoutTheGrants() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // A live stream is refused with a toast before any grant is checked.
        select(2, 1);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        select(1, 2);
        // -1 is PERMISSION_DENIED for request code 2.
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        canWriteSettings(false);
        select(1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        // One activity was started for a result, with request code 2; the negative button started
        // none, and no service was started.
        assertEquals(2, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(started().isEmpty());
    }

    /**
     * Recreated (as on a rotation) while the info of an asset track is read, and the progress dialog
     * restored before the list is loaded again: the list comes back (on this screen and two
     * others). Robolectric keeps no managed dialog over a
     * recreation, so the test shows dialog 3 again as Android restores it.
     */
    @Test
    public void aRestartWhileTheInfoOfAnAssetIsReadShowsTheList() throws Exception {
        for (Class<? extends Activity> type : withTwoOthers) {
            switchTo(type);
            List<String> shown = rows(screen);
            // The info read is started but not run, so the recreate happens while it is pending.
            select(0, 6, false);
            screen = screens.get(screens.size() - 1).recreate().get();
            // Dialog 3 is shown again by hand because Robolectric does not restore it.
            screen.showDialog(3);
            run();
            assertEquals(type.getSimpleName(), shown, rows(screen));
        }
    }

    @Test
    public void aLiveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // The live row's item is pointed at a host with no status page.
        item(2).url = "http://missing.example.com/live";
        select(2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        select(2, 6);
        // The second info does not ask that host again, and shows the description instead of the
        // empty status.
        assertEquals(1, fetched("missing"));
        assertEquals("A live stream", dialogText(R.id.description_text));
    }

    @Test
    public void aSavedPlaylistIsLoadedWithoutFetchingItsFeed() throws Exception {
        Activity again = launch(screenClass.getName());
        assertEquals(Arrays.asList("Tone", "Episode", "Live radio", "One", "Two"), rows(again));
        // The feed was fetched once in all, by the first launch; the second launch uses the saved
        // list.
        assertEquals(1, fetched("feeds.example.com"));
    }

    @Test
    public void downloadThenDeleteTheOfflineCopy() throws Exception {
        // Row 1 offers groups 11 and 12 before a download; 12 downloads, 19 deletes, and after the
        // delete 12 is offered again.
        assertTrue(groups(1).containsAll(Arrays.asList(11, 12)));
        select(1, 12);
        assertEquals("Available offline", rowText(1, R.id.row_cache_state));
        String path = AudioCacheService.getCache("audio_cache.dat").getPath(episode);
        assertTrue(new File(path).exists());

        select(1, 19);
        assertFalse(new File(path).exists());
        assertEquals("", rowText(1, R.id.row_cache_state));
        assertTrue(groups(1).contains(12));
    }

    /**
     * A copy downloaded before the app ended shows after a restart, though the list is shown
     * before the offline index is read back (on this screen and two of the other four).
     */
    @Test
    public void aDownloadedCopyShowsAfterARestartWhenTheIndexIsReadAfterTheList() throws Exception {
        for (Class<? extends Activity> type : withTwoOthers) {
            switchTo(type);
            select(1, 12);
            unhost();
            host();
            screen = open(type.getName());
            idle();
            List<Intent> intents = started();
            // false sorts before true, so the AudioCacheLoader intents start last and the index is
            // read after the list is shown.
            intents.sort(Comparator.comparing(i -> i.getComponent().getClassName().endsWith("AudioCacheLoader")));
            for (Intent i : intents)
                app.startService(i);
            run();
            assertEquals(type.getSimpleName(), "Available offline", rowText(1, R.id.row_cache_state));
        }
    }

    @Test
    public void cacheAndPlayPlaysTheDownloadedCopy() throws Exception {
        // Group 11 downloads and then plays the local copy, so the player is not streaming.
        select(1, 11);
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        assertEquals("Available offline", rowText(1, R.id.row_cache_state));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        // The download is queued but not run, so the row shows it waiting.
        select(1, 12, false);
        idle();
        assertEquals("Waiting to download", rowText(1, R.id.row_cache_state));
        select(1, 13, false);
        List<Intent> intents = started();
        // The cancel from group 13 is the last intent started; it reaches FileDownloader first,
        // with start id 2, before the queued download intents run.
        Intent cancel = intents.get(intents.size() - 1);
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 2);
        for (Intent intent : intents.subList(0, intents.size() - 1))
            app.startService(intent);
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheService.getCache("audio_cache.dat").getState(episode));
        assertEquals("", rowText(1, R.id.row_cache_state));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsToIt() throws Exception {
        menu(R.id.goto_current_track);
        // With nothing playing, the menu item only shows a toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tap(4);
        list().scrollToPosition(0);
        idle();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        assertTrue(rows.findLastVisibleItemPosition() < 4);
        menu(R.id.goto_current_track);
        assertEquals(4, rows.findLastCompletelyVisibleItemPosition());
    }
}
