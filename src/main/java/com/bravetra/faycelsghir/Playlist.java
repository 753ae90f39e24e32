/*
 * Holds a screen's tracks as a list of AudioItem with a current index, and moves that index for
 * next and previous according to the repeat mode. PlaylistBuilder copies its settings into a new
 * Playlist and turns each array entry into a track, handing podcast entries to PlaylistExpander,
 * which parses the RSS feed and appends one track per enclosure. PlaylistLoader writes a playlist
 * to a JSON file in the app's files directory and reads it back, taking the file's time as the
 * build time. Builder and loader share LoaderState, kept volatile so a cancel from another thread
 * is seen by the running call.
 */
package com.bravetra.faycelsghir;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and shuffle and repeat modes. It is built from a
 * screen's four track arrays (files, titles, descriptions, types); a podcast entry is expanded
 * into the items of its feed. It is saved to and read from a JSON file in app storage.
 */
public class Playlist {
    /**
     * Saved by name and read back with valueOf, so renaming a constant makes older files throw
     * when read.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Not written to the JSON file, so a playlist read back always has AUTOMATIC.
     */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's next; COMPLETED is the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The path the playlist was built with; its folder part is the assets folder. */
    public String id;
    /**
     * Copied from the builder and saved to JSON; description, link, author and artwork may instead
     * come from a podcast feed when the builder left them null.
     */
    public String title, folder, ownerClassName;
    public String style, playMode, sortOrder, artwork, description, link, author, category, version;
    public boolean autoNext, autoplay;
    /** When the tracks were built; saved as the file's time, so a file ages from its expansion. */
    public long lastModified;
    /** The arrays the playlist was built from. */
    public String[] files, titles, descriptions, trackTypes;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Not saved to JSON; a read playlist starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex keeps the index either -1 or inside the list.
     */
    private int currentIndex = -1;

    /** True when the arrays name a podcast feed, so the list must be expanded by its manager. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);

        // Only positions present in both arrays count, and an entry with an empty file string is
        // not treated as a feed.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Called before playlists are compared. A playlist holds all its tracks once it is built or
     * read (a podcast entry is expanded by build()), so there is nothing left to load.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // For an empty list no index is valid, so every lookup below yields null or -1.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range gives null, which is how getCurrentItem returns null while the index is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Invalid indexes fall back to none: on a 3-track list, setCurrentIndex(5) leaves -1, not
        // the last track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that isSameTrack says matches wins, so duplicates report the earlier
            // position.
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url finds nothing; the match is exact string equality.
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /** The same playlist, perhaps another instance or another state of it. */
    public boolean matches(Playlist other) {
        // Matches by id alone, so two playlists with null ids never match, not even an instance
        // with itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares track by track in order, so the same tracks shuffled differently do not match;
        // two empty playlists do.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        return true;
    }

    public boolean isIdentical(Playlist other) {
        // Reference identity, unlike matches(), which accepts another instance with the same id.
        return other == this;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // List.indexOf finds the current item at its new place; with no current item it looks for
        // null, finds none, and the index stays -1.
        currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the track to play next and returns whether there is one. A finished track is
     * played again under ONE_TRACK; the list starts over only under ALL_TRACKS.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // A finished track is replayed by keeping the index; a manual next still advances, and
        // with no current track the first one is chosen.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)
            return true;
        // With 3 tracks at index 2, OFF returns false and keeps index 2, while ALL_TRACKS moves to
        // 0; from -1 the index goes to 0.
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = 0;
        else
            return false;
        return true;
    }

    /** Moves to the track before; the first wraps to the last only under ALL_TRACKS. */
    public void previous() {
        // From -1, or from 0 without ALL_TRACKS, the index goes to 0; an empty list is left alone.
        if (currentIndex > 0)
            currentIndex--;
        else if (!items.isEmpty())
            currentIndex = currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }

    /**
     * Builds a playlist from the four track arrays. build() fetches the feed of each podcast entry
     * on the calling thread; cancel() stops it from another thread, and build() then returns null.
     */
    public static class PlaylistBuilder {
        public String id, title, path, ownerClassName;
        public String style, playMode, sortOrder, artwork, description, link, author, category, version;
        public boolean autoNext, autoplay;
        public long lastModified;
        public String[] files, titles, descriptions, trackTypes;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        /**
         * Volatile because cancel() runs on another thread while build() reads the state between
         * steps.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * One expander per builder, so cancel() can reach the feed download in progress.
         */
        private final PlaylistExpander expander = new PlaylistExpander();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four resources must be given in this order, matching the parameters of addTracks.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as given and passed on unchanged to the playlist.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        /** Returns null when cancelled or when a feed cannot be fetched or read. */
        public Playlist build() {
            // A builder cancelled before it starts returns null and keeps the CANCELLED state.
            if (isCancelled())
                return null;
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            // id wins over path; either becomes the playlist id, and its folder part is taken
            // next.
            playlist.id = id != null ? id : path;
            int slash = playlist.id != null ? playlist.id.lastIndexOf('/') : -1;
            // "audio/list.xml" gives folder "audio"; "list.xml" and "/list.xml" (slash at 0) give
            // no folder.
            playlist.folder = slash > 0 ? playlist.id.substring(0, slash) : null;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.style = style;
            playlist.playMode = playMode;
            playlist.sortOrder = sortOrder;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.autoNext = autoNext;
            playlist.autoplay = autoplay;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandMode = expandMode;
            // Stamped at build time; the loader writes it as the file's time, so a saved list ages
            // from its expansion.
            playlist.lastModified = System.currentTimeMillis();
            try {
                // trackTypes is indexed directly, so it must be at least as long as files; short
                // titles or descriptions yield "" through at().
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    // A podcast entry adds its feed's tracks in place of itself, so tracks keep
                    // the order of the array.
                    if (type == AudioItem.TrackType.PODCAST)
                        expander.expand(playlist, files[i]);
                    else
                        playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            catch (IOException e) {
                // cancel() disconnects the feed, which makes a read throw; the state stays
                // CANCELLED then, and only a real failure becomes FAILED.
                if (!isCancelled())
                    state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            // A cancel seen by the loop or by the feed parser ends without an exception, so it is
            // caught here.
            if (isCancelled())
                return null;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            // State is set before disconnecting, so when the interrupted build() reaches its catch
            // it already sees the cancel and does not mark a failure.
            state = PlaylistLoader.LoaderState.CANCELLED;
            expander.cancel();
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private static String at(String[] values, int i) {
            // A missing or shorter array gives "" rather than an exception.
            return values != null && i < values.length ? values[i] : "";
        }
    }

    /**
     * Fetches a podcast feed (RSS) over HTTP and adds its items, one track per enclosure, with the
     * item's title and description. The channel's description, link, author and image fill the
     * playlist's fields that are still empty.
     */
    public static class PlaylistExpander {
        private volatile boolean cancelled;
        /**
         * Volatile so cancel() on another thread sees the connection that expand() is using.
         */
        private volatile HttpURLConnection connection;

        void expand(Playlist playlist, String feedUrl) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancelled check: a cancel before this point is caught by the
            // check, one after it disconnects this connection.
            connection = conn;
            try {
                if (cancelled)
                    throw new IOException("Cancelled");
                // Only 200 is accepted; any other status fails the whole build.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
                InputStream in = conn.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the document.
                parser.setInput(in, null);
                readFeed(parser, playlist);
                in.close();
            }
            catch (XmlPullParserException e) {
                // Wrapped so build() treats a malformed feed like a network failure and returns
                // null.
                throw new IOException(e);
            }
            finally {
                conn.disconnect();
            }
        }

        private void readFeed(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException {
            String title = null, description = null, url = null;
            boolean inItem = false;

            // Stops as soon as a cancel is seen and returns normally, leaving build() to notice
            // the cancel.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                // Null for text and other non-tag events, which the string comparisons below
                // simply skip.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Cleared at every item start so nothing carries over from the item
                        // before.
                        title = description = url = null;
                    }
                    else if (inItem) {
                        if ("title".equals(name))
                            title = parser.nextText();
                        else if ("description".equals(name))
                            description = parser.nextText();
                        else if ("enclosure".equals(name))
                            url = parser.getAttributeValue(null, "url");
                    }
                    else if ("description".equals(name) && playlist.description == null)
                        playlist.description = parser.nextText();
                    else if ("link".equals(name) && playlist.link == null)
                        playlist.link = parser.nextText();
                    else if ("author".equals(name) && playlist.author == null)
                        playlist.author = parser.nextText();
                    else if ("image".equals(name) && playlist.artwork == null)
                        playlist.artwork = parser.getAttributeValue(null, "href");
                    else if ("url".equals(name) && playlist.artwork == null)
                        playlist.artwork = parser.nextText();
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // An item without an enclosure url adds no track.
                    if (url != null)
                        playlist.items.add(new AudioItem(url, title, description, AudioItem.TrackType.URL));
                }
            }
        }

        void cancel() {
            cancelled = true;
            // Read once into a local so the check and the disconnect use the same connection;
            // disconnecting makes a blocked read in expand() throw.
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Reads a playlist from its JSON file in app storage, with the file's time, or writes one
     * there. A file that is not JSON leaves the loader failed.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because isCancelled() is checked between reads while another thread may set
         * CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's time: when its playlist was built, in ms. */
        public long timestamp;
        /**
         * playlist is what write() saves; json is what read() parsed, for createPlaylist().
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            // A loader cancelled before reading returns without touching its state or json.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            try {
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Checked after each 8 KiB chunk, so a cancel stops the read early.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    out.write(buffer, 0, n);
                in.close();
                timestamp = file.lastModified();
                // After a cancel json stays unset, so createPlaylist() returns null.
                if (isCancelled())
                    return;
                json = new JSONObject(out.toString("UTF-8"));
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read last, or null. */
        public Playlist createPlaylist(Context context) {
            // Null until a read() has parsed a file.
            if (json == null)
                return null;
            Playlist playlist = new Playlist();
            // text() gives null for a key that is missing or JSON null, so null fields survive a
            // write and read.
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.folder = text(json, "folder");
            playlist.ownerClassName = text(json, "ownerClassName");
            playlist.style = text(json, "style");
            playlist.playMode = text(json, "playMode");
            playlist.sortOrder = text(json, "sortOrder");
            playlist.artwork = text(json, "artwork");
            playlist.description = text(json, "description");
            playlist.link = text(json, "link");
            playlist.author = text(json, "author");
            playlist.category = text(json, "category");
            playlist.version = text(json, "version");
            playlist.autoNext = json.optBoolean("autoNext");
            playlist.autoplay = json.optBoolean("autoplay");
            playlist.files = texts(json.optJSONArray("files"));
            playlist.titles = texts(json.optJSONArray("titles"));
            playlist.descriptions = texts(json.optJSONArray("descriptions"));
            playlist.trackTypes = texts(json.optJSONArray("trackTypes"));
            // Missing modes fall back to the defaults, but an unknown name makes valueOf throw.
            playlist.shuffleMode = PlaylistMode.valueOf(json.optString("shuffleMode", PlaylistMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // The build time comes from the file's time, not from the JSON.
            playlist.lastModified = timestamp;
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                AudioItem item = new AudioItem(text(o, "url"), text(o, "title"), text(o, "description"),
                        AudioItem.TrackType.valueOf(o.optString("type")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                playlist.items.add(item);
            }
            // Set after the items are added, so the saved index is checked against the loaded
            // count and falls back to -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor.
            File file = new File(context.getFilesDir(), filename);
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Putting a null value leaves the key out, which text() reads back as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("style", playlist.style);
                json.put("playMode", playlist.playMode);
                json.put("sortOrder", playlist.sortOrder);
                json.put("artwork", playlist.artwork);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("version", playlist.version);
                json.put("autoNext", playlist.autoNext);
                json.put("autoplay", playlist.autoplay);
                json.put("files", texts(playlist.files));
                json.put("titles", texts(playlist.titles));
                json.put("descriptions", texts(playlist.descriptions));
                json.put("trackTypes", texts(playlist.trackTypes));
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", items);
                // Replaces any earlier file with the same name.
                OutputStream out = new FileOutputStream(file);
                out.write(json.toString().getBytes("UTF-8"));
                out.close();
                // Setting the file time to the build time lets read() restore lastModified; when
                // it is 0 the write time stays.
                if (playlist.lastModified > 0)
                    file.setLastModified(playlist.lastModified);
                state = LoaderState.DONE;
            }
            catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // A JSONException is wrapped, so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static String text(JSONObject o, String name) {
            // isNull is true for a missing key as well as a JSON null.
            return o.isNull(name) ? null : o.optString(name);
        }

        private static String[] texts(JSONArray array) {
            // A missing array stays null instead of becoming empty, matching the null arrays a
            // builder can leave.
            if (array == null)
                return null;
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = array.optString(i);
            return values;
        }

        private static JSONArray texts(String[] values) {
            if (values == null)
                return null;
            JSONArray array = new JSONArray();
            for (String value : values)
                array.put(value);
            return array;
        }
    }
}
