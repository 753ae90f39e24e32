/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus in private shared preferences, which the
 * static getStatus helpers read back, and as a local broadcast. The static currentPlaylist links
 * the steps, because expand and save work on whatever the last load, expand or setCurrentPlaylist
 * left there. Cancel intents are handled in onStartCommand on the main thread. There they flag the
 * running loader or builder as cancelled without waiting in the queue behind the work they stop.
 */
package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573387_PlaylistManager extends IntentService {

    /** Key under which the current status is stored in shared preferences */
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Actions the service accepts. Each is built from getActionPrefix, so callers and the service
     * compare against identical strings.
     */
    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";

    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";

    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";

    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys share getExtraPrefix; a receiver must use these constants to read the values.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = getExtraPrefix() + "MAX_AGE_MILLISECS";

    private static final String FILENAME_EXTRA = getExtraPrefix() + "FILENAME";

    private static final String PLAYLIST_ID_EXTRA = getExtraPrefix() + "PLAYLIST_ID";

    private static final String STATUS_EXTRA = getExtraPrefix() + "STATUS";

    private static final String FILES_RES_ID_EXTRA = getExtraPrefix() + "FILES_RES_ID";

    private static final String TITLES_RES_ID_EXTRA = getExtraPrefix() + "TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_EXTRA = getExtraPrefix() + "DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_EXTRA = getExtraPrefix() + "TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING_EXTRA = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms. This is the age limit a LOAD intent gets when it carries no MAX_AGE_MILLISECS
     * extra.
     */
    private static final int ONE_DAY = 1000 * 60 * 60 * 24;

    private LocalBroadcastManager broadcastManager;

    /**
     * The latest status is kept here as well as in preferences, so broadcastError and onDestroy
     * can read it without a preferences lookup. The field is volatile because the worker thread
     * writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so onStartCommand and onDestroy, on the main thread, see the loader the worker
     * thread created and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it before building an
     * expansion and after a load.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is the same object returned to callers
     * of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio573387_PlaylistManager () {
        super("Audio573387_PlaylistManager");
    }

    /**
     * Creates an intent that will cause the service to load a playlist from
     * the specified file, without a limit on the file's age.
     * @param context               Context to use for creating intent
     * @param filename              Name of file to load the playlist from
     * @return an intent that will cause the service to load the playlist
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent;
        // A max age of 0 makes loadPlaylist skip the staleness check entirely.
        intent = new Intent(LOAD_ACTION, null, context, Audio573387_PlaylistManager.class);
        intent.putExtra(
                FILENAME_EXTRA,
                filename
        );
        intent.putExtra(
                MAX_AGE_MILLISECS_EXTRA,
                (long) 0
        );

        return intent;
    }

    /**
     * Returns null whenever no usable playlist results, having set STALE, NOT_FOUND or
     * ERROR_LOADING; the caller tells these apart by the status, not the return value.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Time is taken before reading, so a slow read does not add to the file's measured
                // age.
                long timeNow = System.currentTimeMillis();

                playlistStore.read(this, filename);

                // Only use the result if loading was neither cancelled nor failed
                if (! playlistStore.isCancelled() && !playlistStore.hasFailed() ) {
                    // Example: with maxAge 86,400,000 and a timestamp written 25 hours ago, age is
                    // 90,000,000, so the file is STALE. A timestamp later than now gives a
                    // negative age and is treated as stale too.
                    long age = timeNow - playlistStore.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.playlistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Return status for given context.
     * @param context   Context to get status for
     * @return status for given context
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;

        // Read status stored in shared preferences by the service
        preferences = context.getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREFERENCE)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Return common prefix to use for all intent actions sent from this
     * broadcasting service or received by this broadcasting service.
     * @return common prefix to use for all intent actions sent from this
     * broadcasting service or received by this broadcasting service.
     */
    public static String getActionPrefix() {
        return "com.example.player.Audio573387.PlaylistManager.";
    }

    /**
     * Return common prefix to use for all extra keys sent from this broadcasting
     * service or received by this broadcasting service.
     * @return common prefix to use for all extra keys sent from this broadcasting
     * service or received by this broadcasting service.
     */
    private static String getExtraPrefix () {
        return "com.example.player.PlaylistManager.extra.";
    }

    /**
     * @return name of shared preference to use for storing the playlist
     * manager status
     */
    private static String getSharedPreferencesName() {
        return "com.example.player.Audio573387.PlaylistManager";
    }

    static void setCurrentPlaylist (Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException from
     * write, control falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (! "".equals(filename)) ) {
            try {
                Intent playlistSavedIntent;

                setStatus(PlaylistStatus.SAVING);

                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    playlistStore.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast message indicating playlist has been saved
                    playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(
                            FILENAME_EXTRA,
                            filename
                    );

                    broadcastManager.sendBroadcast(playlistSavedIntent);


                    // Returning here keeps the success path from reaching the error status and
                    // broadcast below.
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we get here saving of playlist has failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(
                filename,
                null
        );
    }

    /**
     * commit writes synchronously, so a client calling getStatus right after a broadcast sees the
     * same status.
     */
    private void setStatus (PlaylistStatus status) {
        SharedPreferences.Editor editor;
        this.status = status;

        // Update status in shared preferences for other clients
        SharedPreferences preferences = getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into the intent, so setStatus must be called first for receivers to
     * learn which error occurred. Filename and playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent errorIntent;
        errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                STATUS_EXTRA,
                status.name()
        );
        if (filename != null) {
            errorIntent.putExtra(
                    FILENAME_EXTRA,
                    filename
            );
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    PLAYLIST_ID_EXTRA,
                    playlistId
            );
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Return whether service is expanding a playlist.
     * @param context   Context to check status for
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding (ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether service is loading or expanding a playlist.
     * @param context   Context to check status for
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus actualStatus = getStatus(context);

        return ((actualStatus == PlaylistStatus.LOADING) || (actualStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Return whether service is saving or expanding a playlist.
     * @param context   Context to check status for
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus actualStatus = getStatus(context);

        return ((actualStatus == PlaylistStatus.SAVING) || (actualStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate () {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone, so destroying the service does not cancel a write
        // in progress.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {

                // LOADING is stored before the filename is checked, so a bad request still passes
                // briefly through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Intents not built by createLoadIntent fall back to a one-day limit.
                long maxAgeMillisecs = intent.getLongExtra(
                        MAX_AGE_MILLISECS_EXTRA,
                        ONE_DAY
                );

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filename,
                            null
                    );
                } else {

                    // Load playlist
                    Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMillisecs
                    );

                    // Cancellation wins over a result: even a successfully loaded playlist is
                    // reported as CANCELLED_LOADING if a cancel arrived.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                                filename,
                                null
                        );
                    } else if (playlist != null) {
                        if (playlist != null) {

                            // Broadcast intent about the new playlist
                            Intent result = new Intent();
                            result.setAction(PLAYLIST_LOADED_ACTION);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the loaded playlist as current playlist
                            currentPlaylist = playlist;

                            result.putExtra(
                                    FILENAME_EXTRA,
                                    filename
                            );
                            result.putExtra(
                                    PLAYLIST_ID_EXTRA,
                                    playlist.id
                            );

                            broadcastManager.sendBroadcast(result);
                        }
                    } else {

                        // Sent for STALE, NOT_FOUND and ERROR_LOADING outcomes, with that status
                        // attached so receivers can decide whether to rebuild the playlist.
                        Intent result = new Intent();
                        result.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(
                                STATUS_EXTRA,
                                status.name()
                        );
                        result.putExtra(
                                FILENAME_EXTRA,
                                filename
                        );

                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared current playlist; with none set, it
                // fails with ERROR_EXPANDING.
                Playlist origPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                String playlistId = null;

                if (origPlaylist != null) {

                    playlistId = origPlaylist.id;
                    int filesResId = intent.getIntExtra(
                            FILES_RES_ID_EXTRA,
                            0
                    );
                    int titlesResId = intent.getIntExtra(
                            TITLES_RES_ID_EXTRA,
                            0
                    );
                    int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID_EXTRA,
                            0
                    );
                    int trackTypesResId = intent.getIntExtra(
                            TRACK_TYPES_RES_ID_EXTRA,
                            0
                    );
                    filename = intent.getStringExtra(FILENAME_EXTRA);

                    // Saving needs both the flag and a filename other than the empty string. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (! "".equals(filename)) &&
                            intent.getBooleanExtra(
                                    SAVE_AFTER_EXPANDING_EXTRA,
                                    false
                            );

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                origPlaylist.id
                        );
                        return;
                    } else if (origPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    origPlaylist.id,
                                    origPlaylist.title
                            );
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The builder is seeded with the original playlist's lists before
                                // addTracks receives the resource arrays.
                                Playlist.PlaylistBuilder playlistBuilder = playlistExpander;
                                // The builder starts from the original playlist's track lists, so
                                // addTracks extends them with the resource arrays.
                                playlistBuilder.files = origPlaylist.files;
                                playlistBuilder.titles = origPlaylist.titles;
                                playlistBuilder.descriptions = origPlaylist.descriptions;
                                playlistBuilder.trackTypes = origPlaylist.trackTypes;
                                playlistBuilder.ownerClassName = origPlaylist.ownerClassName;

                                expandedPlaylist = playlistBuilder.addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null
                    );
                    return;
                }

                // The builder may have been cancelled from onStartCommand while it ran; that
                // outcome overrides any playlist it built.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            playlistId
                    );

                } else if (expandedPlaylist != null) {

                    // EXPANDED is stored and AudioService informed before the broadcast, and
                    // saving comes last. Status therefore moves on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.playlistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Broadcast intent about the new playlist
                        Intent result = new Intent();
                        result.setAction(PLAYLIST_EXPANDED_ACTION);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // Keep the expanded playlist as current playlist
                        currentPlaylist = expandedPlaylist;

                        result.putExtra(
                                PLAYLIST_ID_EXTRA,
                                expandedPlaylist.id
                        );
                        broadcastManager.sendBroadcast(result);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(
                                expandedPlaylist,
                                filename
                        );
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            playlistId
                    );
                }
            } else if (SAVE_ACTION.equals(action)) {

                // savePlaylist sets SAVING again itself; this earlier call covers the time before
                // it runs.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(FILENAME_EXTRA)
                );
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(
                intent,
                flags,
                startId
        );
    }
}
