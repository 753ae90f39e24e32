package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * Audio573386's jobs as a user drives them, the screen started from its launcher entry and hosted
 * by StartScreen: Robolectric's shadows stand in for the device (ShadowMediaPlayer plays every
 * source, ShadowMediaMetadataRetriever holds the tags), a local HTTP server on 127.0.0.1 for the
 * network (the podcast feed, the live stream's status page).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573386Test extends ScreenTest {
    private static final List<String> ROWS = Arrays.asList("Tone", "Episode", "Live radio", "One", "Two");

    @Before
    public void start() throws Exception {
        start(Audio573386.class);
    }

    /** Without a saved file the manager expands the arrays and saves them; a relaunch reads the file. */
    @Test
    public void theListComesFromItsManagerExpandedThenLoadedFromTheSavedFile() throws Exception {
        assertEquals("Audio 573386", screen.getTitle().toString());
        assertEquals(ROWS, rows(screen));
        assertEquals(1, fetched("feeds.example.com"));
        assertEquals(PlaylistStatus.SAVED, Audio573386_PlaylistManager.readStatus(screen));

        assertEquals(ROWS, rows(launch(Audio573386.class.getName())));
        assertEquals(1, fetched("feeds.example.com"));
        assertEquals(PlaylistStatus.FRESH, Audio573386_PlaylistManager.readStatus(screen));
    }

    @Test
    public void refreshFromTheMenuExpandsAndSavesThePlaylistAgain() throws Exception {
        menu(R.id.refresh);
        assertEquals(2, fetched("feeds.example.com"));
        assertEquals(PlaylistStatus.SAVED, Audio573386_PlaylistManager.readStatus(screen));
        assertEquals(ROWS, rows(screen));
    }

    /** The live stream's first: Robolectric's showDialog prepares a dialog only when it creates it. */
    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        select(2, 6);
        assertEquals("Live radio\n\nSong, title", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)"));
        assertEquals("Comment", dialogText(R.id.shoutcast_heading));

        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("File name", dialogText(R.id.description_heading));
        assertEquals("tone.wav", dialogText(R.id.description_text));

        ShadowMediaMetadataRetriever.addMetadata(item(1).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        select(1, 6);
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
    }

    /** An asset that cannot be opened; a stream without status page is shown alone and not asked again. */
    @Test
    public void trackInfoThatCannotBeGot() throws Exception {
        item(0).url = "missing.wav";
        select(0, 6);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

        item(2).url = "http://missing.example.com/live";
        select(2, 6);
        select(2, 6);
        assertEquals(1, fetched("missing"));
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    /** Recreated while an asset's info is read, its dialog restored before the list loads again. */
    @Test
    public void aRestartWhileTheInfoOfAnAssetIsReadShowsTheList() throws Exception {
        select(0, 6, false);
        screen = screens.get(screens.size() - 1).recreate().get();
        screen.showDialog(3);
        run();
        assertEquals(ROWS, rows(screen));
    }

    @Test
    public void aTapOnARowPlaysItsTrack() throws Exception {
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(Arrays.asList(6), groups(1));
    }
}
