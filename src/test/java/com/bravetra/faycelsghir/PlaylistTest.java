/*
 * Checks Playlist and AudioItem without a device. It covers how track type names are parsed and
 * what each type allows, how the current index stays inside the list, how shuffle and the repeat
 * modes move it, and when PlaylistBuilder.build gives null. Most tests build their list with
 * tracks, whose items are assets named t0.wav upward. The feed test sets the http.proxyHost and
 * http.proxyPort properties to a local server that answers every request with 404, so the
 * example.com feed host is not reached.
 */
package com.bravetra.faycelsghir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.bravetra.faycelsghir.AudioItem.TrackType;
import com.bravetra.faycelsghir.Playlist.AdvanceReason;
import com.bravetra.faycelsghir.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the managers' and screens' jobs rest on; Robolectric's shadows stand in for the device. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application; it supplies the array resources isExpandable reads and the
     * context the cancelled builder is made from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset tracks; one array fills all three text arguments of addTracks, so item
     * i's url reads t<i>.wav, as getUrl(2) and the shuffle asserts expect.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio573372/playlist", "Tracks").addTracks(files, files, files, types).build();
    }

    @Test
    public void trackTypesAreParsedAndTested() {
        // Parsing trims and ignores case, so " Live_Stream " yields LIVE_STREAM.
        assertEquals(TrackType.LIVE_STREAM, TrackType.parse(" Live_Stream "));
        AudioItem asset = new AudioItem("a.wav", "", "", TrackType.parse("asset"));
        AudioItem remote = new AudioItem("http://a.example.com/a.mp3", "", "", TrackType.parse("URL"));
        AudioItem live = new AudioItem("http://a.example.com/live", "", "", TrackType.parse("live_stream"));
        // An asset is neither cacheable nor shareable, a URL track is both, and a live stream is
        // shareable but never cacheable.
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasShareableUrl());
        assertTrue(remote.isCacheable() && remote.hasShareableUrl() && !remote.type.isLiveStream());
        assertTrue(live.type.isLiveStream() && !live.isCacheable() && live.hasShareableUrl());
        // Two empty items do not count as the same track, while areSame holds for two nulls but
        // not for null against an item.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null) && !AudioItem.areSame(null, asset));
        assertTrue(Playlist.isExpandable(context, R.array.Audio573372_track_types, R.array.Audio573372_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio573378_track_types, R.array.Audio573378_track_files));
        // An unknown type name throws rather than falling back to a default; reaching the
        // AssertionError fails the test.
        try {
            TrackType.parse("video");
            throw new AssertionError("parsed an unknown type");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void currentIndexStaysInTheList() {
        Playlist playlist = tracks(3);
        // A fresh list has no current track, shown as index -1 and a null item.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        playlist.setCurrentIndex(2);
        assertTrue(playlist.isCurrentIndex(2));
        assertEquals("t2.wav", playlist.getUrl(2));
        // An index past the end (3 of 3) clears the current index to -1 instead of keeping 2 or
        // clamping.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        // -1 never counts as a current index, even while the index is -1.
        assertFalse(playlist.isCurrentIndex(-1));
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertEquals(-1, playlist.indexOfUrl("t9.wav"));
        // indexOf finds a new item with the same url and type, so the same instance is not needed.
        assertEquals(1, playlist.indexOf(new AudioItem("t1.wav", "", "", TrackType.ASSET)));
    }

    @Test
    public void shuffleReordersAndKeepsTheCurrentTrack() {
        // With 20 tracks, a shuffle that keeps the original order has odds of 1 in 20!, so the
        // hasSameOrder assert is not left to chance.
        Playlist playlist = tracks(20);
        Playlist sequential = tracks(20);
        playlist.setCurrentIndex(5);
        playlist.shuffle();
        // The track that was current stays current after the shuffle, whatever its new index.
        assertEquals("t5.wav", playlist.getCurrentItem().url);
        assertFalse(playlist.hasSameOrder(sequential));
        assertTrue(playlist.matches(sequential) && !playlist.hasSameOrder(sequential));
        assertEquals(20, playlist.size());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        // With no current track, next goes to index 0 and returns true; previous at index 0 stays
        // there without a repeat mode.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last track without repeat, next returns false and the index stays at 2.
        assertFalse(playlist.next(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats only a completed track: COMPLETED keeps index 1, MANUAL moves on to 2,
        // and MANUAL at the end still returns false.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(AdvanceReason.MANUAL));

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: COMPLETED at 2 goes to 0, and previous at 0 goes back to 2.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aFeedThatFailsOrACancelGivesNoPlaylist() throws Exception {
        // Port 0 lets the system pick a free port; a response length of -1 sends the 404 with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> exchange.sendResponseHeaders(404, -1));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            String[] files = {"t.wav", "http://feeds.example.com/gone.xml"};
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio573372/playlist", "Tracks")
                    .addTracks(files, files, files, new String[] {"asset", "podcast"});
            // When the feed fails, build gives null, and afterwards the builder reports neither
            // cancelled nor running.
            assertNull(builder.build());
            assertFalse(builder.isCancelled() || builder.isRunning());
        } finally {
            // The properties are cleared even if an assert fails, so later tests in the same JVM
            // do not use the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(context).addTracks(
                new String[] {"t.wav"}, new String[] {""}, new String[] {""}, new String[] {"asset"});
        // A cancel before build makes build give null and leaves isCancelled true.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }
}
