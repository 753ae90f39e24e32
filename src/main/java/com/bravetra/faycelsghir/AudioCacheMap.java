/*
 * Keeps each uri's download state in memory and moves it to and from a JSON index file. Setters
 * create entries through item() and report real changes to statusListener. getPath names a track's
 * file from its uri, and mergeFrom folds in another index and deletes downloaded files it
 * displaces.
 */
package com.bravetra.faycelsghir;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Index of cached tracks, keyed by uri, kept in a JSON file in the app's files directory. The
 * downloaded files themselves live in getDirectory().
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, so any get, put or containsKey with a null uri throws
     * NullPointerException.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    PlaylistLoader.StatusListener statusListener;
    CacheDeleteListener deleteListener;

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create: the first call for a uri stores a fresh CacheItem, so isReady(uri) becomes
     * true even if nothing is set on it afterwards.
     */
    CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Sends the item's state even when only its progress or cached flag changed; with no listener
     * set, changes are silent.
     */
    private void changed(String uri, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(uri, item.state);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        // Setting an unchanged value is a no-op, so repeating a state or percent does not notify
        // again.
        if (item.state != state) {
            item.state = state;
            changed(uri, item);
        }
    }

    public void setProgress(String uri, int percent) {
        CacheItem item = item(uri);
        if (item.progress != percent) {
            item.progress = percent;
            changed(uri, item);
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = item(uri);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            // Only an empty path is filled in; a path already stored by setTempPath or load is
            // kept.
            if (item.filePath.length() == 0)
                item.filePath = getPath(uri);
            changed(uri, item);
        }
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /** CacheItem.empty() when the uri has no entry. */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /** True when the index has an entry for the uri. */
    public boolean isReady(String uri) {
        return items.containsKey(uri);
    }

    public boolean isInCache(String uri) {
        return getItem(uri).cached;
    }

    public String getDirectory() {
        Context context = NetworkUtils.appContext();
        // getExternalFilesDir returns null when shared storage is unavailable, and then a folder
        // in internal storage is used instead; neither folder is created here.
        File dir = context.getExternalFilesDir("audio_cache");
        return (dir != null ? dir : new File(context.getFilesDir(), "audio_cache")).getAbsolutePath();
    }

    /** The stored path, or a new one in getDirectory() named after the uri, keeping its extension. */
    public String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item != null && item.filePath.length() > 0)
            return item.filePath;

        // Example: a last segment of song.mp3 gives dot 4 and extension .mp3; archive.tar.gz keeps
        // .gz; clip.verylongext, whose suffix is over five characters, or a uri with no path gets
        // none.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) ? name.substring(dot) : "";
        // A name-based UUID of the uri's bytes, so the same uri always gives the same file name.
        return getDirectory() + "/" + UUID.nameUUIDFromBytes(uri.getBytes()) + extension;
    }

    public String getTempPath(String uri) {
        return getPath(uri) + ".part";
    }

    public void setTempPath(String uri, String path) {
        CacheItem item = item(uri);
        // Stores the path in the entry so it stays fixed even if getDirectory later resolves to
        // the other folder.
        item.filePath = getPath(uri);
        item.tempPath = path;
    }

    /**
     * The other map's entries win, except that an entry here whose file is downloaded is kept
     * against one that is not. A downloaded file that an entry of the other map replaces is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem mine = items.get(key), theirs = entry.getValue();
            // No local entry, or a local one not downloaded: theirs replaces it. Local downloaded
            // and theirs not: local kept. Both downloaded: theirs replaces it, and the local file
            // is deleted if its path differs and it exists.
            if (mine != null && mine.cached && !theirs.cached)
                continue;

            final String path = (mine != null && mine.cached) ? mine.filePath : "";
            if (path.length() > 0 && !path.equals(theirs.filePath) && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteListener != null)
                            deleteListener.onDeleted(key, path, success);
                    }
                }).execute(path);
            }
            // The other map's CacheItem object itself is stored here.
            items.put(key, theirs);
        }
    }

    static AudioCacheMap load(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }

        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The loaded map has no delete or status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            // valueOf throws IllegalArgumentException on an unknown state name, failing the whole
            // load; missing fields become NONE, false, an empty path and 0.
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.cached = entry.optBoolean("cached");
            item.filePath = entry.optString("path");
            item.progress = entry.optInt("progress");
        }
        return map;
    }

    /** Written to a temporary file first, so a failed save leaves the old index whole. */
    void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Writes the same four keys that load reads; tempPath is not written, so it is gone
            // after a reload.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("cached", item.cached).put("path", item.filePath).put("progress", item.progress));
        }

        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // renameTo reports failure only by returning false, which is turned into an IOException
        // here.
        if (!temp.renameTo(file))
            throw new IOException("cannot write " + file);
    }
}
