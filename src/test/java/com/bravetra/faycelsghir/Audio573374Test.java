/*
 * Drives Audio573374 the way a user would: launching it, refreshing from the options menu, asking
 * for track info and tapping rows. It checks the rows, the feed fetch count, the manager's saved
 * status and the dialogs and toasts. Track info is asked through context-menu group 6 on a row,
 * through select. A failed lookup is checked for both an asset and a live stream.
 */
package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio573374's jobs as a user drives them, the screen started from its launcher entry and hosted
 * by StartScreen: Robolectric's shadows stand in for the device (ShadowMediaPlayer plays every
 * source, ShadowMediaMetadataRetriever holds the tags), a local HTTP server on 127.0.0.1 for the
 * network (the podcast feed, the live stream's status page).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573374Test extends ScreenTest {
    /**
     * Rows after the manager expands the playlist from the feed.
     */
    private static final List<String> EXPANDED = Arrays.asList("Tone", "Episode", "Live radio", "One", "Two");

    /** Started without ScreenTest.start's mounted storage, as this screen's tests always were. */
    @Before
    public void start() throws Exception {
        host();
        // Each launch builds a fresh screen from its launcher entry.
        screen = launch(Audio573374.class.getName());
    }

    @Test
    public void theListComesFromItsManagerExpandedWhenNoFileIsSavedAndLoadedFromAFreshOne() throws Exception {
        assertEquals("Audio 573374", screen.getTitle().toString());
        assertEquals(EXPANDED, rows(screen));
        assertEquals(1, fetched("feeds.example.com"));
        assertEquals(PlaylistStatus.SAVED, Audio573374_PlaylistManager.readStatus(screen));
        // Expanding writes the playlist file that later launches load.
        assertTrue(new File(screen.getFilesDir(), "Audio573374_playlist.json").exists());

        // A one-track playlist written over the saved file stands in for a fresh save.
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Audio573374/playlist_1013396_869645_573374", null);
        saved.addTracks(new String[] {"tone.wav"}, new String[] {"Saved"}, new String[] {""}, new String[] {"asset"});
        new Playlist.PlaylistLoader(saved.build()).write(screen, "Audio573374_playlist.json");
        // Loaded from that file: only "Saved" shows and the feed is not fetched again, so the
        // count stays at 1.
        assertEquals(Arrays.asList("Saved"), rows(launch(Audio573374.class.getName())));
        assertEquals(1, fetched("feeds.example.com"));
    }

    @Test
    public void refreshFromTheOptionsMenuExpandsThePlaylistAgain() throws Exception {
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        // The options menu holds the refresh item alone.
        assertEquals(1, options.size());
        menu(R.id.refresh);
        assertEquals(2, fetched("feeds.example.com"));
        assertEquals(PlaylistStatus.SAVED, Audio573374_PlaylistManager.readStatus(screen));
        assertEquals(EXPANDED, rows(screen));
    }

    /** The live stream's first: Robolectric's showDialog prepares a dialog only when it creates it. */
    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        select(2, 6);
        // The status page's song title keeps its comma because the seventh field takes the rest of
        // the line.
        assertEquals("Live radio\n\nSong, title", dialogText(R.id.title_text));
        // Current listeners 5 and unique listeners 7 come from the page's first and fifth fields.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)"));

        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));

        ShadowMediaMetadataRetriever.addMetadata(item(1).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Row 1's menu holds group 6 alone, so none of the adapter's play or offline groups, 11 to
        // 19, is offered.
        assertEquals(Arrays.asList(6), groups(1));
        select(1, 6);
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoThatCannotBeReadIsToldOrNotAskedAgain() throws Exception {
        item(0).url = "missing.wav";
        select(0, 6);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

        // A host with no server makes the status lookup fail.
        item(2).url = "http://missing.example.com/live";
        select(2, 6);
        // After the error the lookup still answers with no status, so the dialog opens with an
        // empty stream text.
        assertEquals("", dialogText(R.id.shoutcast_text));
        select(2, 6);
        assertEquals("A live stream", dialogText(R.id.description_text));
        // The second request shows the track's own description without a second fetch.
        assertEquals(1, fetched("missing"));
    }

    @Test
    public void aTapOnARowPlaysItsTrack() throws Exception {
        tap(1);
        AudioService player = (AudioService) bound.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        // The current, playing track's state icon is shown, while the stopped row 0 keeps its icon
        // invisible.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }
}
