/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll progress through the static read helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field that callers read and replace through the static
 * accessors. Loads and expansions are also handed to AudioService. Cancellation arrives through
 * onStartCommand on the main thread and reaches running work through the volatile loader, builder
 * and flag.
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

public class Audio573372_PlaylistManager extends IntentService {
    /**
     * Mirrors the last status written to preferences. broadcastError reads it, so setStatus must
     * run before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. It holds the playlist from the last successful
     * load or expansion, or from the last setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread to cancel work in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio573372_PlaylistManager() {
        super("Audio573372_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
     * however old it is. Without this extra, onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent("com.example.player.Audio573372.PlaylistManager.action.LOAD",
                null, context, Audio573372_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    
    /**
     * Returns the built playlist only when the read neither failed nor was cancelled and the data
     * is young enough. Otherwise it returns null; STALE, NOT_FOUND or ERROR_LOADING is recorded,
     * and a cancelled read is also recorded as ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
            try {
                // The time is taken before the read, so the age is measured against when loading
                // began.
                long currentTimeMillis = System.currentTimeMillis();

				loader.read(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAgeMillis = currentTimeMillis - loader.timestamp;

                    // A limit of zero or less accepts any age. Otherwise the age must fall within
                    // 0..maxAge, so a timestamp in the future also counts as stale. With a max age
                    // of one hour and data two hours old, the result is STALE and null.
                    if (maxAgeMillis <= 0 || (loadAgeMillis >= 0 && loadAgeMillis <= maxAgeMillis)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before the broader IOException because it
                // is a subclass, so a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }            

        return result;
    }

    /**
     * Reads the persisted status from any context; it is UNKNOWN when nothing has been written
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.player.Audio573372.PlaylistManager", Context.MODE_PRIVATE);
        final String STATUS = "STATUS";

        if (prefs != null)
            if (prefs.contains(STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return "com.example.player.Audio573372.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio573372_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or a write error ends in ERROR_SAVING and an error
     * broadcast instead.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            else
                try {
    				loader.write(this, filename);
                    // SAVED is recorded only after the write returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes the preference synchronously on this thread, so the new status can already be
     * read through readStatus when the broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.example.player.Audio573372.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, plus the filename and playlist id
     * when they are given.
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audio573372.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);

        if (id != null)
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", id);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist has set a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio573372_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the persisted status, so they reflect the last step recorded by any
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.example.player.Audio573372.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                // Marking the loader and builder as cancelled lets the running load or expansion
                // stop; onHandleIntent then reports the cancelled status.
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();

                stopSelf();
            }
        }

        // The super call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone. A pending or running load is marked cancelled as
        // the service goes away.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (this.expander != null)
            if (this.expander.isPending() || this.expander.isRunning())
                this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch first sets its in-progress status, so the static
     * status checks report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.example.player.Audio573372.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // A null or empty filename skips the load and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist returned just as a
                    // cancel arrived is still reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.loader != null) 
                            && this.loader.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist replaces the shared one before listeners hear of
                            // it, so a receiver calling getCurrentPlaylist sees the new playlist.
                            Audio573372_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is the one loadPlaylist recorded, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.example.player.Audio573372.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist; without one it ends at once
                // in ERROR_EXPANDING.
                Playlist currentPlaylist = Audio573372_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                final String id = currentPlaylist != null
                        ? currentPlaylist.id : null;
                boolean saveAfterExpanding;
                String filename = null;

                if (currentPlaylist != null) {
                    // Each resource id names a string array, and the four arrays are passed
                    // together to addTracks.
                    int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");

                    // Only an empty filename turns saving off. A missing filename still reads the
                    // flag, and savePlaylist then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) 
                            ? intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            : false;

                    // A cancel that arrived before the build started skips the resource reads
                    // entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The rebuilt playlist keeps style, play mode, sort order, artwork
                                // and the owner screen from the current one.
                                this.expander.style = currentPlaylist.style;
                                this.expander.playMode = currentPlaylist.playMode;
                                this.expander.sortOrder = currentPlaylist.sortOrder;
                                this.expander.artwork = currentPlaylist.artwork;
                                this.expander.ownerClassName = currentPlaylist.ownerClassName;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }                    
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The builder may have been cancelled during addTracks or build, and that takes
                // precedence over any playlist it returned.
                if (this.expander != null)
                    if (this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                if (expandedPlaylist != null) {
                    // The new playlist first goes to AudioService, then replaces the shared one
                    // and is announced. Only after that is it saved when requested, so the status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio573372_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if ("com.example.player.Audio573372.PlaylistManager.action.SAVE".equals(action)) {
                // The shared playlist is saved; if none has been set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio573372_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.example.player.Audio573372.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
}
