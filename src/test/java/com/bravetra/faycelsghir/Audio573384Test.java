package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio573384's own jobs as a user drives them (those it shares with another screen are in
 * ScreenJobsTest), the screen started from its launcher entry and hosted by StartScreen:
 * Robolectric's shadows stand in for the device (ShadowMediaPlayer plays every source,
 * ShadowMediaMetadataRetriever holds the tags, ShadowEnvironment the storage), a local HTTP
 * server on 127.0.0.1 for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573384Test extends ScreenTest {
    private static final String EPISODE = "http://audio.example.com/Audio573384/episode.mp3";

    @Before
    public void start() throws Exception {
        start(Audio573384.class);
    }

    /** An asset that cannot be opened shows the track's own info; no track to look up, a toast. */
    @Test
    public void trackInfoThatCannotBeReadShowsTheTracksOwnInfo() throws Exception {
        item(0).url = "missing.wav";
        select(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone shipped with the app", dialogText(R.id.description_text));
        screen.showDialog(3);
        run();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        assertEquals(1, fetched("feeds.example.com"));
        menu(R.id.refresh);
        assertEquals(2, fetched("feeds.example.com"));
        assertEquals(PlaylistStatus.SAVED, Audio573384_PlaylistManager.getStatus(screen));
        assertEquals(Arrays.asList("Tone", "Episode", "Live radio", "One", "Two"), rows(screen));
    }

    /** The screen's cache sync, once it is back: a copy whose file is gone is no longer offline. */
    @Test
    public void anOfflineCopyWhoseFileIsGoneIsNoLongerShown() throws Exception {
        select(1, 12);
        assertTrue(new File(AudioCacheService.getCache("audio_cache.dat").getPath(EPISODE)).delete());
        screen = launch(Audio573384.class.getName());
        assertEquals("", rowText(1, R.id.row_cache_state));
    }
}
