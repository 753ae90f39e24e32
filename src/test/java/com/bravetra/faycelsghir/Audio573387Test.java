package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio573387's jobs as a user drives them, the screen started from its launcher entry and hosted
 * by StartScreen. Robolectric's shadows stand in for the device: ShadowMediaPlayer plays every
 * source, ShadowMediaMetadataRetriever holds the tags, ShadowAppOpsManager the write-settings grant
 * behind Settings.System.canWrite, ShadowEnvironment the storage; a local HTTP server on 127.0.0.1
 * stands in for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573387Test {
    private static final String EPISODE = "http://audio.example.com/Audio573387/episode.mp3";
    private static final List<String> ROWS = Arrays.asList("Tone", "Episode", "Live radio", "One", "Two");
    private Audio573387 screen;
    private AudioService player;

    @Before
    public void start() throws Exception {
        host();
        ShadowEnvironment.setExternalStorageState("mounted");
        screen = (Audio573387) launch(Audio573387.class.getName());
        player = (AudioService) bound.get(AudioService.class);
    }

    @After
    public void stop() {
        unhost();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int i) {
        rows(screen);
        return list().getChildAt(i);
    }

    private String shownText(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private void tap(View view) throws Exception {
        view.performClick();
        run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long press on row i, then its item of the group; the services it starts run unless told. */
    private void select(int i, int group, boolean run) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(i).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int k = 0; k < menu.size(); k++) {
            MenuItem item = menu.getItem(k);
            groups.add(item.getGroupId());
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                if (run)
                    run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " in " + groups);
    }

    private void select(int i, int group) throws Exception {
        select(i, group, true);
    }

    private String dialogText(int id) {
        return shownText(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private String cacheState(int i) {
        return shownText(row(i).findViewById(R.id.row_cache_state));
    }

    private String sent() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            intents.add(intent);
        return intents;
    }

    @Test
    public void theListShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals("Audio 573387", screen.getTitle().toString());
        assertEquals(ROWS, rows(screen));
        tap(row(1));
        assertTrue(player.isPlaying());
        assertEquals("Episode", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndSeek() throws Exception {
        tap(screen.findViewById(R.id.play));
        assertEquals("Tone", player.getCurrentItem().title);
        tap(screen.findViewById(R.id.next));
        assertEquals("Episode", text(screen, R.id.track_title));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Tone", player.getCurrentItem().title);
        assertEquals("1:00", text(screen, R.id.time_total));

        tap(screen.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        assertTrue(shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        tap(screen.findViewById(R.id.play));
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getShuffleMode());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        Activity again = launch(Audio573387.class.getName());
        MenuBuilder options = new MenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        menu(R.id.share);
        assertEquals("Listening to Audio", sent());
        tap(row(1));
        menu(R.id.share);
        assertEquals("Listening to Episode " + EPISODE, sent());
        select(2, 4);
        assertEquals("Listening to Live radio http://radio.example.com/Audio573387/live", sent());
        select(0, 4);
        assertEquals("Listening to Tone", sent());
    }

    /** The live stream's first: Robolectric's showDialog prepares a dialog only when it creates it. */
    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        select(2, 6);
        assertEquals("Live radio\n\nSong, title", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)"));

        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));

        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        select(1, 6);
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoThatCannotBeReadIsToldInAToast() throws Exception {
        ((PlaylistAdapter) list().getAdapter()).getItem(0).url = "missing.wav";
        select(0, 6);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    /** A stream whose status page failed is shown with its own info and not asked again. */
    @Test
    public void aLiveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        ((PlaylistAdapter) list().getAdapter()).getItem(2).url = "http://missing.example.com/live";
        select(2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        select(2, 6);
        assertEquals(1, requests.stream().filter(r -> r.startsWith("missing")).count());
        assertEquals("A live stream", dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        canWriteSettings(false);
        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        select(1, 2);
        select(1, 3);
        for (int type : new int[] {1, 2, 4})
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString().startsWith("content://"));
    }

    @Test
    public void noSoundIsSetForALiveStreamOrWithoutTheGrants() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        select(2, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        select(1, 2);
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        canWriteSettings(false);
        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(started().isEmpty());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        assertEquals(1, requests.stream().filter(r -> r.startsWith("feeds.example.com")).count());
        menu(R.id.refresh);
        assertEquals(2, requests.stream().filter(r -> r.startsWith("feeds.example.com")).count());
        assertEquals(PlaylistStatus.SAVED, Audio573387_PlaylistManager.getStatus(screen));
        assertEquals(ROWS, rows(screen));

        assertEquals(ROWS, rows(launch(Audio573387.class.getName())));
        assertEquals(2, requests.stream().filter(r -> r.startsWith("feeds.example.com")).count());
    }

    @Test
    public void downloadThenDeleteTheOfflineCopy() throws Exception {
        select(1, 12);
        assertEquals("Available offline", cacheState(1));
        String path = AudioCacheService.getCache("audio_cache.dat").getPath(EPISODE);
        assertTrue(new File(path).exists());

        select(1, 19);
        assertFalse(new File(path).exists());
        assertEquals("", cacheState(1));
    }

    @Test
    public void cacheAndPlayPlaysTheDownloadedCopy() throws Exception {
        select(1, 11);
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        assertEquals("Available offline", cacheState(1));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        select(1, 12, false);
        idle();
        assertEquals("Waiting to download", cacheState(1));
        select(1, 13, false);
        List<Intent> intents = started();
        Intent cancel = intents.get(intents.size() - 1);
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 2);
        for (Intent intent : intents.subList(0, intents.size() - 1))
            app.startService(intent);
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheService.getCache("audio_cache.dat").getState(EPISODE));
        assertEquals("", cacheState(1));
    }

    /** The screen's sync drops the offline mark of a copy whose file is gone, when it starts. */
    @Test
    public void anOfflineCopyWhoseFileIsGoneIsNoLongerShown() throws Exception {
        select(1, 12);
        new File(AudioCacheService.getCache("audio_cache.dat").getPath(EPISODE)).delete();
        Activity again = launch(Audio573387.class.getName());
        rows(again);
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isInCache(EPISODE));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsToIt() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tap(row(4));
        list().scrollToPosition(0);
        idle();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        assertTrue(rows.findLastVisibleItemPosition() < 4);
        menu(R.id.goto_current_track);
        assertEquals(4, rows.findLastCompletelyVisibleItemPosition());
    }

    /** Without the player on this list, previous and next only move the list's current track. */
    @Test
    public void previousAndNextMoveTheSelectionWhileAnotherListPlays() throws Exception {
        player.setPlaylist(null);
        for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev})
            tap(screen.findViewById(id));
        assertFalse(player.isPlaying());
        tap(screen.findViewById(R.id.play));
        assertEquals("Episode", player.getCurrentItem().title);
    }
}
