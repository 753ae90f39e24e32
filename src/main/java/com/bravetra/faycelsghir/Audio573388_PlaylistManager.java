/*
 * Runs playlist work (load, expand, save) on the IntentService worker thread, one queued intent at
 * a time, and reports each result as a local broadcast. The outcome is kept both in the volatile
 * status field and in private SharedPreferences, so the static helpers can query progress without
 * holding a service instance. The static currentPlaylist carries data between intents: a load sets
 * it, an expand reads it and then replaces it with the built playlist, and a save writes it out.
 * Cancel intents are handled on the main thread in onStartCommand, which flags the loader and
 * builder that the worker thread may be using at that moment.
 */
package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573388_PlaylistManager extends IntentService {


    /**
     * Shared by every action and broadcast name below, and exposed through getActionPrefix so
     * receivers can build matching filters.
     */
    private static final String INTENT_ACTION_PREFIX =
        "com.example.faycelsghir.Audio573388.PlaylistManager.";

    public static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX+"action.LOAD";
    public static final String INTENT_EXTRA_FILENAME = "com.example.faycelsghir.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.example.faycelsghir.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_EXTRA_PLAYLIST_ID = "com.example.faycelsghir.PlaylistManager.extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_STATUS = "com.example.faycelsghir.PlaylistManager.extra.STATUS";

    public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX+"action.EXPAND";
    public static final String INTENT_EXTRA_FILES_RES_ID = "com.example.faycelsghir.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = "com.example.faycelsghir.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.example.faycelsghir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.example.faycelsghir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.example.faycelsghir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX+"action.SAVE";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

    public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX+"action.CANCEL";
    /**
     * Sent by broadcastError for every failure or cancellation, with the current status name in
     * INTENT_EXTRA_STATUS.
     */
    private static final String INTENT_BROADCAST_ERROR = INTENT_ACTION_PREFIX+"broadcast.ERROR";

    /**
     * Name of the preferences file that holds the last status under the STATUS key, written by
     * setStatus and read by getStoredStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.example.faycelsghir.Audio573388.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread and flagged as cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel intent in onStartCommand; the load and expand paths check it after
     * their work.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty, and stays available to the next intent in the same process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;


    public Audio573388_PlaylistManager() {
        super("Audio573388_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check; an intent without
     * the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio573388_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure path, leaving the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), which onHandleIntent then sends in the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeOfPlaylist) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // Taken before the read, so the time spent reading does not count toward the
            // playlist's age.
            final long currentTime = System.currentTimeMillis();
            loader.read(this, playlistFileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old, age is
            // 172,800,000, which exceeds the limit, so the result is STALE. A timestamp in the
            // future gives a negative age, which is also rejected.
            final long age = currentTime - loader.timestamp;

            // With a positive max age, reject a playlist that is too old
            // or whose age can't be determined.
            if (maxAgeOfPlaylist > 0 && (age < 0 || age > maxAgeOfPlaylist)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent stores the playlist as current and sends
            // the loaded broadcast.
            AudioService.playlistLoaded(playlist);

            return playlist;

        }
        catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A stored name that is not an enum constant makes valueOf throw IllegalArgumentException;
        // setStatus only ever writes status.name(), so its own values round-trip.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }


    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Written from the worker thread in onHandleIntent and read by static callers.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails early with ERROR_SAVING and an error broadcast when there is nothing to write or no
     * target name; otherwise it ends in either SAVED with a saved broadcast or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy's check sees this writer; while status is
        // SAVING, onDestroy leaves it uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.write(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
            localBroadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Updates the field before persisting, so broadcastError, which reads the field, must be
     * called only after this.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a getStoredStatus call made after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null and is then left out of the intent; the status sent is whatever
     * setStatus last recorded.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            intent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read only the persisted status, so they need just a ContextWrapper and
     * no running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Audio573388_PlaylistManager.getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio573388_PlaylistManager.getStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio573388_PlaylistManager.getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled on destroy unless a save is in progress;
        // the builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called by system on a worker thread.
     * This is where you check the Intent and perform
     * the work specified by the action request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        if (intent == null)
            return;
        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD.equals(action)) {
            // Recorded before the filename check, so even a rejected request briefly shows
            // LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeOfPlaylist = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // An empty or missing filename goes straight to ERROR_LOADING with an error broadcast,
            // without a not-loaded broadcast.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFilename, maxAgeOfPlaylist);
            // Checked after loading finishes, so a cancel that arrives mid-load discards even a
            // playlist that loaded successfully and reports CANCELLED_LOADING instead.
            if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.

            if (playlist == null) {
                Intent intentLoaded = new Intent();
                intentLoaded.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                intentLoaded.putExtra(INTENT_EXTRA_STATUS, status.name());
                intentLoaded.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
                localBroadcastManager.sendBroadcast(intentLoaded);
            }
            else {
                if (playlist != null) {
                    final Intent intentLoaded = new Intent();
                    intentLoaded.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current before the broadcast, so receivers that
                    // call getCurrentPlaylist find it.
                    setCurrentPlaylist(playlist);
                    intentLoaded.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
                    intentLoaded.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(intentLoaded);
                }
            }
        }
        else if (INTENT_ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            // Expanding builds a new playlist from four string-array resources, named by id in the
            // intent, on top of the current playlist's metadata.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getCurrentPlaylist();
            String id = null;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            id = sourcePlaylist.id;
            // Each missing resource-id extra falls back to 0, which names no resource, so callers
            // supply all four.
            final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // Only an empty string blocks saving here; a null filename still passes, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before the build starts ends the request here with the source
            // playlist's id in the error broadcast.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            if (sourcePlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The new builder keeps the source playlist's id and title, so the expanded
                    // playlist is reported under the same id.
                    builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (builder != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the remaining metadata so only the track list differs from the
                        // source.
                        builder.lastModified = sourcePlaylist.lastModified;
                        builder.autoNext = sourcePlaylist.autoNext;
                        builder.autoplay = sourcePlaylist.autoplay;
                        builder.artwork = sourcePlaylist.artwork;
                        builder.ownerClassName = sourcePlaylist.ownerClassName;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during the build is checked before the null result, so it reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }

            // Set before the optional save, which then moves status through SAVING to SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            // Called with the expanded playlist. At this point the current playlist has not been
            // replaced yet.
            AudioService.playlistExpanded(playlist);

            if (playlist != null) {
                Intent intentExpanded = new Intent();
                intentExpanded.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one only after AudioService has been
                // told, so the source is still current during that call.
                setCurrentPlaylist(playlist);
                intentExpanded.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(intentExpanded);
            }

            if (saveAfterExpanding) {
                savePlaylist(playlist, playlistFilename);
                // setStatus() called in savePlaylist()
            }
        }
        else if (INTENT_ACTION_SAVE.equals(action)) {
            // Set here before the current playlist is read; savePlaylist sets SAVING again or
            // ERROR_SAVING if there is no playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String playlistFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            savePlaylist(playlist, playlistFilename);
            // setStatus() in savePlaylist()
        }
        else if (INTENT_ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier intent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                // The volatile flag, together with the loader state and builder cancel below, is
                // what the worker thread checks after its current step.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
