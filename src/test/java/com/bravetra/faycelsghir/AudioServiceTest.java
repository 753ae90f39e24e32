/*
 * Tests for the player service, each step sending an intent the way a screen would. setUp
 * registers the three URLs with a 10000 ms duration and keeps the shadow of the newest player in
 * media, so completion and errors can be fired on it. It also turns every state or error broadcast
 * into one string in events and builds a three-track playlist owned by Audio573372. send delivers
 * an intent through onStartCommand and idles the looper; expect checks the events since the last
 * check in exact order, checks the playlist's current index, then clears events so that each step
 * is checked on its own.
 */
package com.bravetra.faycelsghir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player through its own intents, as a screen sends them. Robolectric's ShadowMediaPlayer
 * stands in for the media player: the tracks' URLs are registered as its data sources (nothing is
 * fetched), and completion and errors are driven through the shadow of the player last created.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String[] URLS = {"http://example.com/1.mp3", "http://example.com/2.mp3", "http://example.com/3.mp3"};
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ShadowMediaPlayer media;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Each newly created player replaces media, so the completion and error calls reach the
        // player made for the current track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // Error broadcasts carry no state extra, so they are recorded as "ERROR " plus the
                // message.
                events.add(state != null ? state : "ERROR " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistBuilder("Audio573372/list", "List")
                .addTracks(URLS, new String[] {"One", "Two", "Three"}, new String[3], new String[] {"url", "url", "url"}).build();
        // The notification's content intent opens this class, as the first test checks.
        playlist.ownerClassName = "com.bravetra.faycelsghir.Audio573372";
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // Index -1 leaves the extra out, for actions that carry no track.
        if (index >= 0)
            intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expect(int index, String... states) {
        shadowOf(Looper.getMainLooper()).idle();
        // The whole list must match in order, not just contain the expected states.
        assertEquals(List.of(states), events);
        assertEquals(index, playlist.getCurrentIndex());
        events.clear();
    }

    @Test
    public void playPauseResumeNextPrevious() {
        service.setPlaylist(playlist);
        assertTrue(service.isStopped());
        send(service.getPlayAction(), 1);
        expect(1, "Preparing", "Playing");
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        // The foreground notification opens the owner screen and marks that it came from the
        // notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.bravetra.faycelsghir.Audio573372", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        expect(1, "Paused");
        send(service.getPlayAction(), 1);
        expect(1, "Playing");
        send(service.getNextAction(), -1);
        expect(2, "Preparing", "Playing");
        send(service.getPrevAction(), -1);
        expect(1, "Preparing", "Playing");
        send(service.getStopAction(), -1);
        expect(1, "Stopped");
        // -1 is what getCurrentPosition reports once stopped.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        // With the repeat mode left as it was set up, completing the last track (index 2) stops
        // playback and keeps index 2.
        send(service.getPlayAction(), 2);
        events.clear();
        media.invokeCompletionListener();
        expect(2, "Stopped");
        // From track 0, completion moves on to track 1.
        send(service.getPlayAction(), 0);
        events.clear();
        media.invokeCompletionListener();
        expect(1, "Preparing", "Playing");

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays track 1 rather than moving on.
        media.invokeCompletionListener();
        expect(1, "Preparing", "Playing");

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps around: completing track 2 prepares track 0.
        send(service.getPlayAction(), 2);
        events.clear();
        media.invokeCompletionListener();
        expect(0, "Preparing", "Playing");
    }

    @Test
    public void mediaErrorStopsAndBroadcastsError() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        events.clear();
        media.invokeErrorListener(1, 0);
        // The stop is broadcast first and then the error, whose message is the app's
        // error_playing_track string.
        expect(0, "Stopped", "ERROR " + context.getString(R.string.error_playing_track));
        assertTrue(service.isStopped());
    }

    /** As the cache's autoplay does: the service has another playlist, so it has its manager load it. */
    @Test
    public void playOfAnUnknownPlaylistLoadsItThenPlays() {
        Intent load = Audio573372_PlaylistManager.createLoadIntent(context, "Audio573372_playlist.json");
        Intent play = new Intent("com.bravetra.faycelsghir.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", 2)
                .putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // Set up with another playlist id, so playback cannot start yet: the service starts the
        // load intent wrapped in the PendingIntent and broadcasts nothing.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(events.isEmpty());

        // Once the loaded playlist is handed over, the pending play starts at track 2.
        AudioService.playlistLoaded(playlist);
        expect(2, "Preparing", "Playing");
    }
}
