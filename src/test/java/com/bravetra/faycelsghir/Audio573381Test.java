package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio573381's jobs as a user drives them, the screen started from its launcher entry and hosted
 * by StartScreen: Robolectric's shadows stand in for the device (ShadowMediaPlayer plays every
 * source, ShadowMediaMetadataRetriever holds the tags), a local HTTP server on 127.0.0.1 for the
 * network (the podcast feed, the live stream's status page).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573381Test extends ScreenTest {
    private static final List<String> TRACKS = Arrays.asList("Tone", "Episode", "Live radio", "One", "Two");

    @Before
    public void start() throws Exception {
        start(Audio573381.class);
    }

    private long feedRequests() {
        return fetched("feeds.example.com/Audio573381.xml");
    }

    /** Without a saved file the manager expands the arrays and saves them; a fresh file is loaded. */
    @Test
    public void theListIsExpandedWithoutASavedFileAndLoadedFromAFreshOne() throws Exception {
        assertEquals("Audio 573381", screen.getTitle().toString());
        assertEquals(TRACKS, rows(screen));
        assertEquals("A remote audio file", rowText(1, R.id.row_description));
        assertEquals(1, feedRequests());
        assertEquals(PlaylistStatus.SAVED, Audio573381_PlaylistManager.getStatus(screen));

        Activity again = launch(Audio573381.class.getName());
        assertEquals(TRACKS, rows(again));
        assertEquals(1, feedRequests());
        assertEquals(PlaylistStatus.FRESH, Audio573381_PlaylistManager.getStatus(again));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        menu(R.id.refresh);
        assertEquals(2, feedRequests());
        assertEquals(PlaylistStatus.SAVED, Audio573381_PlaylistManager.getStatus(screen));
        assertEquals(TRACKS, rows(screen));
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(Arrays.asList(6), groups(1));
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        select(2, 6);
        assertEquals("Live radio\n\nSong, title", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)"));

        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));

        ShadowMediaMetadataRetriever.addMetadata("http://audio.example.com/Audio573381/episode.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        select(1, 6);
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
    }

    /**
     * An asset that cannot be opened shows the track's own info; a stream without status page is
     * not asked again; with no track to look up, a toast.
     */
    @Test
    public void trackInfoThatCannotBeHad() throws Exception {
        item(0).url = "missing.wav";
        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));

        item(2).url = "http://missing.example.com/live";
        select(2, 6);
        select(2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(1, fetched("missing"));

        screen.showDialog(3);
        run();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }
}
