package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio573372's own jobs as a user drives them (those it shares with another screen are in
 * ScreenJobsTest), the screen started from its launcher entry and hosted by StartScreen:
 * Robolectric's shadows stand in for the device (ShadowMediaPlayer plays every source,
 * ShadowMediaMetadataRetriever holds the tags, ShadowEnvironment the storage), a local HTTP
 * server on 127.0.0.1 for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573372Test extends ScreenTest {
    @Before
    public void start() throws Exception {
        start(Audio573372.class);
    }

    @Test
    public void trackInfoThatCannotBeReadIsToldInAToast() throws Exception {
        item(0).url = "missing.wav";
        select(0, 6);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        assertEquals(1, fetched("feeds.example.com"));
        menu(R.id.refresh);
        assertEquals(2, fetched("feeds.example.com"));
        assertEquals(PlaylistStatus.SAVED, Audio573372_PlaylistManager.readStatus(screen));
        assertEquals(Arrays.asList("Tone", "Episode", "Live radio", "One", "Two"), rows(screen));
    }
}
