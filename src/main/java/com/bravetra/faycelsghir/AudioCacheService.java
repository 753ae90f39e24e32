/*
 * Runs as an Android service that keeps an in-memory map of cached audio items for one cache file
 * at a time, and coordinates the helper services that load, save, update and download. Requests
 * arrive through onStartCommand or through a bound client. They are handed to AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater or FileDownloader by intent. The helpers' results come back
 * as local broadcasts to the four inner receivers, which update the map and announce events under
 * the AudioCache.broadcast actions. A static registry keyed by filename holds the maps, so a map
 * can be found from the filename passed to a helper. Unsaved state is the last change time being
 * later than the last save time, and a pending-uri set plus a counter keep the service in the
 * foreground until the last counted download ends.
 */
package com.bravetra.faycelsghir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader
{
    /**
     * Name of the cache file whose entries the working map holds. Empty means none has been chosen
     * yet, which setCurrentFile treats as a first switch that keeps and merges the working
     * entries.
     */
    private String currentFile = "";
    /**
     * loadingFile and savingFile name the load and the save in flight, so startLoading and
     * startSaving skip duplicates and the receivers ignore results for other files; both are set
     * to "" in onCreate and cleared again when their result arrives. pendingFile names a file to
     * load once the running save finishes; it is cleared as soon as that load starts.
     */
    private String loadingFile, savingFile, pendingFile = "";
    /**
     * Uris handed to the downloader whose result has not been handled yet. The set is created on
     * first add and set back to null whenever a removal empties it, so every reader checks for
     * null.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener; statusListener calls it after broadcasting each status change, when
     * it is not null.
     */
    private StatusListener listener;

    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy, so each is registered at most once per service instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;    

    /**
     * In-process broadcast manager, used both to send this service's events and to receive the
     * helpers' results; it is set in onCreate, so no broadcast can be sent before that.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Built once by buildDownloadNotification and reused, so each progress update changes the text
     * and progress on the same builder and reposts it under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Millisecond wall-clock times. lastChangeTime is stamped on each status change and after
     * loads and merges; lastSaveTime comes from the saver's SAVED broadcast. A change at 5000 with
     * a save at 4000 counts as unsaved, while both still at 0 does not.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Number of started downloads whose result has not been handled. When a counted result brings
     * it to zero or below, it is reset to 0, the cache is saved if changed, and foreground mode
     * ends.
     */
    private int activeDownloads;

    /**
     * Turns a cache map's delete outcome into a DELETED broadcast on success, or on failure an
     * ERROR broadcast whose unable_to_delete_file message names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Working map for currentFile. It is replaced by switchToFile and by the merge-and-delete
     * branch of the loader receiver, and set to null in onDestroy, after which the item methods
     * fall back to their defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Registry of maps keyed by cache filename, shared by every instance through the static field;
     * being a ConcurrentHashMap, it can be read from other threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stores the map under the filename, or removes the entry when the map is null; a null or
     * empty filename changes nothing. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else

                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {

        return (filename != null && filename.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(filename) : null;

    }

    /**
     * Starts a save of currentFile only when a change is newer than the last save; startSaving
     * still drops it if that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges())
            startSaving(currentFile, cache);
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the filename,
     * that this cache file is gone; mergeAndDelete reads the same key and skips any file so
     * marked. apply updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Attached to every map the service adopts. Each status change marks the cache as changed, is
     * broadcast as STATUS_CHANGE with the state's enum name and the item's key, and is then passed
     * on to listener.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            // Stamped before anything else, so hasUnsavedChanges reports this change as soon as
            // the status moves.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Hands a save of the map to AudioCacheSaver by filename. A request with a null or empty name
     * or a null map is dropped, as is a second request for the file already being saved, until the
     * saver's result clears savingFile. The map is registered under the name first, because the
     * intent carries only the name and a timestamp.
     */
    private void startSaving(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {

            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            serviceIntent.putExtra("com.example.player.extra.FILENAME", filename);
            // Start time of this save; the saver receiver takes lastSaveTime from the TIMESTAMP of
            // the SAVED broadcast.
            serviceIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the service starts, so a repeat call returns early even if it comes
            // before the saver responds.
            savingFile = filename;
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Makes filename the current file. If no map is registered under it, the working map is kept
     * when merging, or replaced by a new empty one otherwise; it is registered under the name and
     * a load is started. If a map is registered, it gets this service's listeners, takes in the
     * working entries when merging and when it is a different map, and becomes the working map.
     * Example: a first switch to "a" with merge keeps the working entries as "a"'s map and loads
     * "a"; the later LOADED for "a" switches again with merge.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap nextCache = getCache(filename);
        if (nextCache == null)
        {
            // With merge the working cache goes on as this file's map until the load ends.
            if (!merge || cache == null)
                cache = new AudioCacheMap(deleteListener);
            // A newly built map has no status listener, so it is set on every path through this
            // branch.
            cache.statusListener = statusListener;
            registerCache(filename, cache);

            startLoading(filename);
        }
        else
        {
            // Reattaching both listeners routes this map's status changes and delete results to
            // the service's broadcasts, whoever registered it.
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = statusListener;
            // Skipped when the registered map is the working map itself, so a map is never merged
            // into itself.
            if (merge && cache != null && nextCache != cache)
                nextCache.mergeFrom(cache);

            cache = nextCache;
        }
        // Updated in both branches, so currentFile names the new file while its load is still
        // running.
        currentFile = filename;
    }

    /**
     * Both times start at 0, so a fresh service has nothing unsaved until the first status change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Lazily builds the shared download notification on the "audio_cache" channel. It is ongoing
     * and alerts only once, so the frequent progress reposts stay silent; callers set its text and
     * progress, then build.
     */
    private NotificationCompat.Builder buildDownloadNotification() {
        if (notificationBuilder == null)
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Saves the working map under the given name; startSaving drops a null or empty name.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * An ArraySet keeps one entry per uri, so a uri added both at start and on the DOWNLOADING
     * broadcast is stored once.
     */
    private void addPendingDownload(String from_uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(from_uri);
    }

    /**
     * Error broadcast with an empty FILE and no ERROR_MESSAGE extra, used when no message is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }



    /**
     * Asks AudioCacheLoader to read the named cache file; a null or empty name, or the file
     * already being loaded, is ignored. Only the loader receiver clears loadingFile again. If this
     * is the load waiting in pendingFile, the wait ends here.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.example.player.extra.FILENAME", filename);
            loadingFile = filename;
            startService(serviceIntent);
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }


    /**
     * Forwarded to the working map; a no-op when there is none, as after onDestroy.
     */
    public final void setItemProgress(String from_uri, int percent_complete) {
        if (cache != null)
            cache.setProgress(from_uri, percent_complete);
    }

    /**
     * Forwarded to the working map; a no-op when there is none.
     */
    public final void setItemStatus(String from_uri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setState(from_uri, status);
    }


    /**
     * Announces a finished download with its source uri and local path. It is sent when the
     * current cache records the download, and also when the updater has recorded it for another
     * cache file.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
        intent.putExtra("com.example.player.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Forwarded to the working map; a no-op when there is none.
     */
    public final void setItemDownloaded(String from_uri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(from_uri, downloaded);
    }

    /**
     * Starts a download of from_uri into the current cache and reports whether one is running or
     * not needed. Returns true when the uri is already pending; when overwrite is false and the
     * uri is cached with its file present, after an ALREADY_IN_CACHE broadcast; or when the
     * downloader was started. Returns false when there is no working map, the uri is null or
     * empty, or the device is offline. Example: a cached uri whose file was removed falls through
     * to a new download when online.
     */
    public final boolean downloadItem(String from_uri, boolean overwrite, boolean start_autoplayer, PendingIntent autoplay_intent) {
        if (isDownloadPending(from_uri))
            return true; // already downloading

        // Built before the checks because startForeground below needs it; the text stays empty
        // until the first PROGRESS broadcast fills in the file name.
        Notification notification = buildDownloadNotification()
                .setContentText("")
                .build();

        if (cache != null && from_uri != null && from_uri.length() > 0)
        {
            // With overwrite, or when the file recorded for the uri no longer exists, the cached
            // entry is passed over and a fresh download follows.
            if (!overwrite && cache.isInCache(from_uri))
            {
                String to_path = cache.getPath(from_uri);
                if (new File(to_path).exists())
                {
                    // The entry is set back to READY before ALREADY_IN_CACHE is sent, so receivers
                    // see it in that state.
                    cache.setState(from_uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
                    intent.putExtra("com.example.player.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // Offline requests return false without changing the item's state, the pending set or
            // the counter.
            if (NetworkUtils.isOnline())
            {
                // QUEUED until the downloader's DOWNLOADING broadcast sets DOWNLOADING;
                // cancelDownload acts only in these two states.
                cache.setState(from_uri, CacheItem.CacheState.QUEUED);

                // The counter is raised only for a download that is started, so each finished,
                // cancelled or failed one lowers it again.
                ++activeDownloads;

                // Every download uses the same notification id, so one foreground notification
                // stands for all of them, and it ends only when activeDownloads reaches zero.
                startForeground(R.id.audio_download_notification, notification);

                // The cache directory is created if needed; mkdirs returns false when it already
                // exists, and its result is not checked.
                File file = new File(cache.getDirectory());
                file.mkdirs();

                // The temp path is recorded on the entry before the download starts; the final
                // path goes to the downloader as TO_PATH.
                String temp_path = cache.getTempPath(from_uri);

                cache.setTempPath(from_uri, temp_path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.player.extra.FROM_URI", from_uri);
                downloadIntent.putExtra("com.example.player.extra.TO_PATH", cache.getPath(from_uri));
                downloadIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", start_autoplayer);
                // The downloader receiver compares this name, as found in the downloader's
                // broadcasts, with currentFile, so a result can be matched to its cache even after
                // a file switch.
                downloadIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplay_intent != null)
                    downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplay_intent);

                downloadIntent.putExtra("com.example.player.extra.OVERWRITE", overwrite);

                ArrayList<String> mime_types = new ArrayList<String>();

                mime_types.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", mime_types);

                startService(downloadIntent);

                // Added only after the downloader is started; a second request for the same uri
                // then returns true at the top without starting another.
                addPendingDownload(from_uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Announces a removed download file with its source uri and local path.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
        intent.putExtra("com.example.player.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file so its entries can be merged into the current
     * cache and the file removed; the loader receiver's MERGE_AND_DELETE branch handles the
     * result. filename must not be null. The current file and any file flagged by markNotFound are
     * skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {

            boolean marked_not_found = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    marked_not_found = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!marked_not_found && !filename.equals(currentFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.example.player.extra.FILENAME", filename);
                serviceIntent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Error broadcast carrying a message plus, in FILE, the file name or item uri it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.player.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the service to another cache file; filename must not be null, an empty one is
     * ignored, and the current one returns at once. With no current file yet, the working entries
     * are kept and merged into the new file. Otherwise the working map is registered and saved
     * under the old name before switching without merge. Example: going from "a" to "b" saves "a",
     * and "b" gets its registered map or a fresh empty one plus a load. With no working map, it
     * only switches without merge.
     */
    public final void setCurrentFile(String filename) {

        if (filename.length() > 0 ) {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return;

                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }

                // startSaving registers too, but only when a save actually starts; this keeps the
                // old map under its name even when a save of that file is already running and the
                // new request is dropped.
                registerCache(currentFile, cache);

                saveCache(currentFile);
            }
            switchToFile(filename, false);
        }
    }



    /**
     * True only while the uri is in the pending set; a null uri or no set gives false.
     */
    final boolean isDownloadPending(String from_uri) {
        return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean download(String from_uri) {
        return downloadItem(from_uri, false, false, null);
    }


    /**
     * Sends a CANCEL action to FileDownloader for an item the current map has as QUEUED or
     * DOWNLOADING; any other state, or a missing map or uri, does nothing. The outcome arrives
     * later as the downloader's CANCELLED broadcast, which updates the state and counters.
     */
    public final void cancelDownload(String from_uri) {
        if (cache != null && from_uri != null && from_uri.length() > 0)
        {
            CacheItem.CacheState current_state = cache.getState(from_uri);
            if (current_state == CacheItem.CacheState.QUEUED || current_state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Removes the downloaded file for a cached uri. Returns false without action when there is no
     * map, the uri is empty, the device is offline, or the uri is not cached. Otherwise it returns
     * true at once, before any deletion ends. An existing file is deleted on a FileDeleteTask,
     * with the result handled in the callback. A missing file only resets the entry, with no
     * DELETED broadcast, and an entry with an empty path is left as is.
     */
    public final boolean deleteItem(String from_uri) {
        if (cache != null && from_uri != null && from_uri.length() > 0 && NetworkUtils.isOnline() && cache.isInCache(from_uri))
        {
            // Final copies for the callback, which runs after this method has returned.
            final String key = from_uri;
            final String path = cache.getPath(from_uri);

            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                // On success the entry stays in the cache but is marked not
                                // downloaded and set to READY, then DELETED is sent.
                                if (success)
                                {
                                    cache.setDownloaded(key, false);
                                    cache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    ).execute(path);

                }
                else
                {
                    // The file is already gone, so the entry is only reset, the same way as after
                    // a deletion.
                    cache.setDownloaded(from_uri, false);
                    cache.setState(from_uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * With no working map an empty item is returned rather than null.
     */
    public final CacheItem getItemInfo(String from_uri) {
        if (cache != null)
            return cache.getItem(from_uri);

        return CacheItem.empty();
    }

    /**
     * False when there is no working map.
     */
    public final boolean isItemReady(String from_uri) {
        if (cache != null)
            return cache.isReady(from_uri);

        return false;
    }

    public final boolean isItemInCache(String from_uri) {
        if (cache != null)
            return cache.isInCache(from_uri);

        return false;
    }

    /**
     * Empty string rather than null when there is no working map.
     */
    public final String getItemPath(String from_uri) {
        if (cache != null)
            return cache.getPath(from_uri);

        return "";
    }

    /**
     * LOADED broadcast naming the file; sent after a normal load of the current file and after a
     * merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED broadcast for a load or save the service was tracking.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bound clients get a ServiceBinder built around this instance; binding changes no state.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the working map's listener and the
     * four receivers, whose actions are the results of the helper services this one starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on; the id "audio_cache" is the one the
        // download notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance shows the notification without sound; the settings below also hide it
            // from the lock screen and turn off the badge, lights and vibration.
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY is replaced by a fresh map, so the static EMPTY instance never gets this service's
        // listener.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);

        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {

            // Download results: started, progress, finished, cancelled and failed.
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {

            // Save results: saved, cancelled and failed.
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);


            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The service starts with no save in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Load results, including FILE_NOT_FOUND for a missing cache file.
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {

            // Results of recording a download in a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The receivers are removed first, so no result handled after this point changes the map. The
     * last changes are then saved, and the map is detached from this service's listeners and
     * dropped. After this the item methods return defaults and downloadItem returns false.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSaving drops a request with no map.
        saveIfChanged();

        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; the intent and its action must not be null. START only
     * brings the service up, SET_ITEM is accepted and ignored, and an unknown action does nothing.
     * Returns START_NOT_STICKY, so Android does not recreate the service after killing it unless
     * new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; with neither,
            // startSaving drops the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            boolean only_if_changed = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save runs only when a status change is newer than the last
            // save; without it the save always starts, subject to startSaving's duplicate check.
            if (!only_if_changed || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // The same fallback as SAVE_CACHE; startLoading ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            startLoading(filename);
        }
        else if (!action.equals("com.example.player.AudioCache.action.SET_ITEM"))
        {
            // The boolean results of downloadItem and deleteItem are not used here.
            if (action.equals("com.example.player.AudioCache.action.DOWNLOAD"))
                downloadItem(
                    intent.getStringExtra("com.example.player.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT")
                );
            else if (action.equals("com.example.player.AudioCache.action.DELETE"))
                deleteItem(intent.getStringExtra("com.example.player.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Applies the downloader's results to the working map. A result counts when its cache filename
     * is the current file, or when the current map reports the uri ready. Otherwise it is ignored,
     * except that a DOWNLOADED for another cache file is passed to AudioCacheUpdater. Finished,
     * cancelled and failed downloads lower activeDownloads when they belong to the current cache
     * or to a pending uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String audio_cache_filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");

            // A null filename in the broadcast never matches, so such results depend on the
            // isReady check alone.
            boolean is_current_cache = (audio_cache_filename != null && audio_cache_filename.equals(currentFile));

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current_cache || cache.isReady(from_uri)))
                {
                    String to_path = intent.getStringExtra("com.example.player.extra.TO_PATH");

                    cache.setState(from_uri, CacheItem.CacheState.DOWNLOADING);

                    // The set ignores duplicates; from now on repeat downloadItem calls for this
                    // uri return early until a result removes it.
                    addPendingDownload(from_uri);

                    Intent downloading_intent = new Intent();
                    downloading_intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading_intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
                    downloading_intent.putExtra("com.example.player.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(downloading_intent);
                }
            }
            // Records the finished download, sends autoplay if asked, clears the pending entry,
            // announces it and updates the counter. If the broadcast names another cache file but
            // the uri is ready in the current map, both this block and the forwarding below run.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_current_cache || cache.isReady(from_uri))
                    {
                        final String to_path = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // The downloaded flag and the DOWNLOADED state are set together;
                        // deleteItem later clears the flag.
                        cache.setDownloaded(from_uri, true);
                        cache.setState(from_uri, CacheItem.CacheState.DOWNLOADED);


                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false))
                        {
                            // A cancelled PendingIntent throws CanceledException, which is
                            // ignored, so a stale autoplay never stops the rest of the handling.
                            final PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

                            if (autoplay_intent != null)
                            {
                                try
                                {
                                    autoplay_intent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Read before the uri is removed from the pending set below; afterwards
                        // isDownloadPending would always be false.
                        boolean stop_foreground = (is_current_cache || isDownloadPending(from_uri));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(from_uri, to_path);

                        if (stop_foreground)
                        {
                            // One decrement per counted result, with values below zero clamped
                            // back to 0. Example: two downloads give 2; the first DOWNLOADED gives
                            // 1 and stays in the foreground; the second gives 0, saves and stops
                            // the foreground.
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }

                    if (!is_current_cache)
                    {
                        // The download belongs to another cache file: let the updater record it there
                        String to_path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // Cache filename, uri and path must all be non-empty; otherwise the
                        // download is not recorded in the other cache file.
                        if (audio_cache_filename != null && audio_cache_filename.length() > 0 && from_uri != null && from_uri.length() > 0 && to_path != null && to_path.length() > 0)
                        {
                            Intent updaterIntent = new Intent(
                                "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class
                            );

                            // Copies all downloader extras, including the autoplay PendingIntent,
                            // before the named ones below are set.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // The block above has already started the autoplay when the current
                            // cache holds the uri; the updater's SAVED must not start it again.
                            if (cache.isReady(from_uri))
                                updaterIntent.removeExtra("com.example.player.extra.AUTOPLAY");

                            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", audio_cache_filename);
                            updaterIntent.putExtra("com.example.player.extra.KEY", from_uri);
                            updaterIntent.putExtra("com.example.player.extra.PATH", to_path);

                            // Started as a foreground service, so it can also start while the app
                            // is in the background on newer Android versions; its results reach
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current_cache || cache.isReady(from_uri)))
                {
                    // Byte counts default to 0, and both are cast to int because setProgress takes
                    // ints.
                    long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);

                    String basename = "";

                    String to_path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    if (to_path != null)
                    {
                        // The file name shown is the text after the last slash, or else after the
                        // last backslash. Example: "/music/cache/track.mp3" shows "track.mp3", and
                        // a path with neither separator is shown whole.
                        int pos = to_path.lastIndexOf('/');
                        if (pos < 0)
                            pos = to_path.lastIndexOf('\\');

                        basename = (pos >= 0) ? to_path.substring(pos+1) : to_path;
                    }

                    Notification notification = buildDownloadNotification()
                        .setContentText(basename)
                        .setProgress((int)total, (int)progress, false)
                        .build();

                    // Same id as startForeground, so this replaces the foreground notification
                    // rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 && (is_current_cache || cache.isReady(from_uri)))
                {
                    // CANCELLED is set for any counted result, while the pending set and the
                    // counter change only when the cache is current or the uri is pending.
                    cache.setState(from_uri, CacheItem.CacheState.CANCELLED);

                    boolean stop_foreground = (is_current_cache || isDownloadPending(from_uri));

                    if (stop_foreground)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 && (is_current_cache || cache.isReady(from_uri)))
                {
                    // The ERROR state is set before the message is examined, so it applies with or
                    // without a message.
                    cache.setState(from_uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is sent with the uri as FILE; without a message a
                        // generic ERROR broadcast is sent instead.
                        error_intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
                        error_intent.putExtra("com.example.player.extra.FILE", from_uri);
                        broadcastManager.sendBroadcast(error_intent);
                    }
                    else
                        broadcastError();

                    // The same bookkeeping as for a cancelled download: only the current cache or
                    // a pending uri changes the set and the counter.
                    boolean stop_foreground = (is_current_cache || isDownloadPending(from_uri));

                    if (stop_foreground)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the saver's results for the file in savingFile and ignores results for other files.
     * Each outcome clears savingFile and starts a load waiting in pendingFile. SAVED also moves
     * lastSaveTime forward and announces the save; CANCELLED and ERROR announce those outcomes
     * instead.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    // Marks every change made before the save started as saved, so a change made
                    // while it ran still counts as unsaved.
                    lastSaveTime = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0);

                    Intent saved_intent = new Intent();

                    saved_intent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved_intent);

                    // Cleared before the pending load starts, so a new save of the same file can
                    // begin.
                    savingFile = "";

                    // Cleared again after the call, because startLoading leaves pendingFile set
                    // when that file is already being loaded.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // Same handling as after SAVED, without moving lastSaveTime.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {

                        // Issue next load request now that we're done saving

                        startLoading(pendingFile);
                        pendingFile = "";
                    }


                }
            }
        }
    }


    /**
     * Handles the loader's results. A LOADED with MERGE_AND_DELETE folds another cache file into
     * the current map and deletes that file; a plain LOADED is taken only for the current file.
     * CANCELLED, FILE_NOT_FOUND and ERROR announce the outcome and clear loadingFile for the file
     * being loaded. For merge-and-delete loads, FILE_NOT_FOUND only flags the file, and ERROR is
     * dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false))
                    {
                        boolean ok = false;
                        // The current file is never merged into itself or deleted.
                        if (filename.length() > 0 && !filename.equals(currentFile))
                        {
                            // The loaded map is looked up in the registry by filename; without one
                            // nothing is merged or deleted, and no LOADED is sent.
                            AudioCacheMap cache_map = AudioCacheService.getCache(filename);

                            if (cache_map != null)
                            {
                                if (cache_map != null)
                                {
                                    // The loaded map gets this service's listeners, takes in the
                                    // previous working entries, becomes the working map and is
                                    // registered under the current file's name. Example: with "b"
                                    // current, a merge-and-delete of "old" leaves old's entries
                                    // plus b's as b's map.
                                    cache_map.deleteListener = deleteListener;
                                    cache_map.statusListener = statusListener;
                                    if (cache_map != cache && cache != null)
                                        cache_map.mergeFrom(cache);

                                    cache = cache_map;
                                    AudioCacheService.registerCache(currentFile, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs on a FileDeleteTask, and its
                                // result is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onResult(boolean success) {

                                            }
                                        }
                                    ).execute(path);
                                }

                                // Flagging the file and dropping its registry entry keep later
                                // mergeAndDelete calls from loading it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                ok = true;
                            }
                        }

                        if (ok)
                        {
                            // The merged map differs from what was last saved, so it is marked
                            // changed and the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        // The current file finished loading: switch to it, merging the working cache

                        switchToFile(filename, true);
                        // A load of this file that was waiting behind a save is no longer needed.
                        if (filename.equals(pendingFile))
                            pendingFile = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Cleared last, after the switch and the LOADED broadcast.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A cancelled load is announced only if it is the one in loadingFile, which
                // mergeAndDelete never sets.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // markNotFound ignores a null or empty name.
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) { // merge-and-delete request: remember the missing file
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError(); // load-and-switch-to request
                    loadingFile = "";
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors from merge-and-delete loads are dropped; only an error for the tracked
                // load is announced.
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which this service starts when a download finishes
     * for a cache file other than the current one. SAVED sends the autoplay intent if its flag
     * survived and announces the download. If the uri was pending, SAVED also removes it and
     * lowers activeDownloads, as a direct DOWNLOADED would. CANCELLED and ERROR do only the
     * pending bookkeeping, and only for a pending uri.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.player.extra.PATH");

                    // The flag is absent when the downloader receiver already sent the autoplay,
                    // so autoplay runs once per download.
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false))
                    {
                        final PendingIntent autoplay_intent =
                            intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

                        if (autoplay_intent != null)
                        {
                            try
                            {
                                autoplay_intent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // A pending uri counts as a started download and lowers the counter; one that
                    // is not pending is only announced.
                    if (isDownloadPending(uri))
                    {
                        // Always true, because the pending check above has already chosen this
                        // path.
                        boolean stop_foreground = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        if (stop_foreground)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else
                        broadcastDownloaded(uri, path);
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                // Only a pending uri changes the set and the counter; any other is ignored, with
                // no broadcast.
                if (uri != null && uri.length() > 0 && isDownloadPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    boolean stop_foreground = true;
                    if (stop_foreground)
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                // Same bookkeeping as CANCELLED; the updater's error is not announced.
                if (uri != null && uri.length() > 0 && isDownloadPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    boolean stop_foreground = true;
                    if (stop_foreground)
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
