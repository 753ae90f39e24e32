/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records the latest PlaylistStatus in private
 * shared preferences so the static helpers such as isLoading can read it from any context. A load
 * reads a file through Playlist.PlaylistLoader, rejects it as STALE when it is too old, and stores
 * the result in the static currentPlaylist. An expand builds a new Playlist from that current one
 * plus four string-array resources and can then save it, and a save writes currentPlaylist to a
 * file. Expand and save therefore depend on an earlier load, or on setCurrentPlaylist, having set
 * currentPlaylist. Cancel requests skip the queue in onStartCommand, set the cancelled flag and
 * cancel the active loader or builder, which onHandleIntent checks after each long step.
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

/**
 * Used for background playlists loading, expanding and saving
 */
public class Audio573384_PlaylistManager extends IntentService 
{
    /**
     * Also serves as the SharedPreferences file name, and through getActionPrefix as the base of
     * every broadcast action; for example, a successful load arrives as ACTION_PREFIX +
     * ".broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "com.example.audioapp.Audio573384.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * The status is persisted under this file and key so that it outlives the service instance and
     * can be read by getStatus without a running service.
     */
    private static final String PREFERENCES = ACTION_PREFIX;
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * This in-memory copy of the persisted status is volatile because onStartCommand and onDestroy
     * run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * The loader and builder in use are kept in fields so that a main-thread cancel or onDestroy
     * can reach them; savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;

    /*
     * Gets playlist status
     */
    static PlaylistStatus getStatus (ContextWrapper c)
    {
        // A missing key yields UNKNOWN; a stored value is the enum name written by setStatus,
        // turned back into the enum by valueOf.
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences (PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains (PREFERENCES_STATUS))
        {
            stat = PlaylistStatus.valueOf 
                (prefs.getString (PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * EXPANDING counts here and also in isSaving, so both report true during an expand, which may
     * end with a save.
     */
    static boolean isLoading (ContextWrapper c)
    {
        final PlaylistStatus stat = getStatus (c);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving (ContextWrapper c)
    {
        final PlaylistStatus stat = getStatus (c);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (ContextWrapper c)
    {
        final PlaylistStatus stat = getStatus (c);
        return (stat == PlaylistStatus.EXPANDING);
    }

    /**
     * The trailing dot lets callers append "broadcast.PLAYLIST_LOADED" and similar names to match
     * the actions built from BROADCAST_PREFIX.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    /**
     * This is static, so it is shared across service instances and with callers. It is written on
     * the worker after a successful load or expand, and read by expand and save as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (final Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * Creates an intent that loads a playlist.
     */
    static Intent createLoadIntent (final Context ctx,
            final String filename)
    {
        // A max age of 0 turns off the age check in loadPlaylist, which applies only when the age
        // is positive, so a file of any age is accepted.
        Intent intent = new Intent (ACTION_LOAD, null, ctx, Audio573384_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Audio573384_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super (Audio573384_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts go only to receivers in this app's process; the manager is obtained here
        // because onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel the loader while a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Unlike the loader, the builder is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent,
            int flags,
            int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a long load or expand is still running on the worker.
        if (intent != null  && ACTION_CANCEL.equals (intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping the service leads to onDestroy, where IntentService quits the worker's
            // queue, so requests still waiting in it are not handled.
            stopSelf();
        }

        // The cancel intent is still queued, but the ACTION_CANCEL branch of onHandleIntent does
        // nothing with it.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals (action))
            {
                // The status is set before the filename is validated, so isLoading reports true at
                // once; each failure path then overwrites it.
                setStatus (PlaylistStatus.LOADING);

                // The default is one day. Intents from
                // createLoadIntent pass 0 instead.
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra (EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once; broadcastError adds the filename extra only
                // when it is not null.
                if (filename == null || "".equals (filename))
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist (filename, maxAgeMilliSecs);

                // This check runs after loadPlaylist returns, so a cancel that arrived during the
                // read overrides the status it set and discards even a successful result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (filename, null);
                    return;
                }

                // The status sent is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                if (loadedPlaylist == null)
                {
                    final Intent result = new Intent();
                    result.setAction (Audio573384_PlaylistManager.BROADCAST_PREFIX + 
                            ".PLAYLIST_NOT_LOADED");
                    result.addCategory (Intent.CATEGORY_DEFAULT);
                    result.putExtra (EXTRA_STATUS, status.name());
                    result.putExtra (EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast (result);
                    return;
                }

                // currentPlaylist is replaced only on success; a failed load keeps the previous
                // playlist.
                if (loadedPlaylist != null)
                {
                    final Intent result = new Intent();
                    result.setAction (Audio573384_PlaylistManager.BROADCAST_PREFIX + 
                            ".PLAYLIST_LOADED");
                    result.addCategory (Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    result.putExtra (EXTRA_FILENAME, filename);
                    // Only the id is sent; receivers get the object itself through
                    // getCurrentPlaylist.
                    result.putExtra (EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    broadcaster.sendBroadcast (result);
                }
            }
            else if (ACTION_EXPAND.equals (action))
            {
                setStatus (PlaylistStatus.EXPANDING);

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveFilename = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;

                // currentPlaylist is read once into a local, so the whole expand works on one
                // Playlist even if the field is replaced meanwhile.
                final Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                    return;
                }
                else
                {
                    filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);

                    saveFilename = intent.getStringExtra (EXTRA_FILENAME);
                    // Saving is on only when the extra is true and the filename is not empty; a
                    // null filename still passes here, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = "".equals (saveFilename) ? false : 
                        intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts aborts without creating a
                    // builder.
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources r = getResources();
                        if (r != null)
                        {
                            // The builder is stored in the field before the long build, so a
                            // cancel or onDestroy can stop it.
                            expander = new Playlist.PlaylistBuilder (playlist.id, 
                                    playlist.title);

                            if (expander == null)
                            {
                                setStatus (PlaylistStatus.ERROR_EXPANDING);
                                broadcastError (null, playlist.id);
                                return;
                            }
                            else
                            {
                                final String[] files = r.getStringArray (filesResId);
                                final String[] titles = r.getStringArray (titlesResId);
                                final String[] descriptions = r.getStringArray (descriptionsResId);

                                final String[] trackTypes = r.getStringArray (trackTypesResId);

                                // The builder starts with only the id and title, so these copies
                                // carry over the remaining metadata; the tracks come only from the
                                // four resource arrays.
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = playlist.description;
                                builder.category = playlist.category;
                                builder.author = playlist.author;
                                builder.artwork = playlist.artwork;
                                builder.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = builder
                                    .addTracks (files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Even if build returned a playlist, a cancel during building takes precedence
                    // and the result is dropped.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlist.id);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        // EXPANDED is set before any save; saving then moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        setStatus (PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded (expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            final Intent bcast = new Intent();
                            bcast.setAction (BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
                            bcast.addCategory (Intent.CATEGORY_DEFAULT);
                            // The field is replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            bcast.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast (bcast);
                        }

                        // The save runs on this same worker thread, so its PLAYLIST_SAVED or ERROR
                        // broadcast always follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist (expandedPlaylist, saveFilename);

                        return;
                    }
                    else
                    {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlist.id);
                        return;
                    }
                }


            }
            else if (ACTION_SAVE.equals (action))
            {
                setStatus (PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra (EXTRA_FILENAME);

                savePlaylist (playlist, filename);

                return;
            }
            else if (ACTION_CANCEL.equals (action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }





    /*
     * Loads a playlist file.
     * Returns null if loading was cancelled or failed, or if the file is older than
     * maxAgeMilliSecs (when that is positive).
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // A new loader is made for each call and replaces the field, so a cancel targets this
        // read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so the time the read takes does not count
                // toward the file's age.
                final long timeNow = System.currentTimeMillis();
                loader.read (this, filename);

                // A cancelled read is first reported as ERROR_LOADING; onHandleIntent then sees
                // that the loader was cancelled and changes the status to CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                else
                {
                    // With the default max age of 86,400,000 ms, a timestamp 90,000,000 ms before
                    // timeNow gives an age above the limit, so the result is STALE. A timestamp in
                    // the future gives a negative age, which is STALE too.
                    final long age = timeNow - loader.timestamp;

                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs))
                    {
                        setStatus (PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.createPlaylist (this);
                    setStatus (PlaylistStatus.FRESH);
                    AudioService.playlistLoaded (playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it; the status becomes NOT_FOUND and null is returned.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist (final Playlist playlist, 
            final String filename)
    {
        // Invalid input sets ERROR_SAVING and broadcasts an error; nothing is written.
        if (playlist == null || filename == null || "".equals (filename))
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }

        setStatus (PlaylistStatus.SAVING);
        // The loader field is reused for writing; the SAVING status set just above is what stops
        // onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader (playlist);
        if (loader == null)
            return;

        try
        {
            loader.write (this, filename);


            // SAVED is set only after write returns without throwing.
            setStatus (PlaylistStatus.SAVED);

            final Intent broadcast = new Intent();
            broadcast.setAction (BROADCAST_PREFIX + ".PLAYLIST_SAVED");
            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
            broadcast.putExtra (EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast (broadcast);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * Set playlist status
     */
    private void setStatus (final PlaylistStatus stat)
    {
        // commit writes synchronously, so a getStatus call made after this method returns sees the
        // new value.
        status = stat;

        SharedPreferences prefs = getSharedPreferences (PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor edit;

        if (prefs != null && ((edit = prefs.edit()) != null))
        {
            edit.putString (PREFERENCES_STATUS, stat.name());
            edit.commit();
        }
    }

    /**
     * The broadcast carries the current status field, so each caller runs setStatus before calling
     * this.
     */
    private void broadcastError (final String filename, final String id)
    {
        final Intent result = new Intent();

        result.setAction (Audio573384_PlaylistManager.BROADCAST_PREFIX + ".ERROR");
        result.addCategory (Intent.CATEGORY_DEFAULT);
        result.putExtra (EXTRA_STATUS, status.name());

        if (filename != null)
            result.putExtra (EXTRA_FILENAME, filename);

        if (id != null)
            result.putExtra (EXTRA_PLAYLIST_ID, id);

        broadcaster.sendBroadcast (result);
    }
}
