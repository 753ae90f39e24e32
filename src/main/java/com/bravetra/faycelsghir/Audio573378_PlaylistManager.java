/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action:
 * LOAD reads a file through loadPlaylist, EXPAND rebuilds the static currentPlaylist from four
 * string-array resources, and SAVE writes currentPlaylist through savePlaylist. Each stage records
 * a PlaylistStatus through setStatus, both in the volatile field and in private preferences, and
 * the static is* queries read it from there. LOAD and EXPAND replace the shared static playlist
 * only on success. A CANCEL intent is caught in onStartCommand on the main thread, which flags the
 * in-flight loader or builder; the worker checks those flags after each step.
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

public class Audio573378_PlaylistManager
  extends IntentService
{
  /**
   * Actions of the outgoing local broadcasts; receivers filter on these strings, which all begin
   * with the text getActionPrefix returns.
   */
  private static final String ACTION_BROADCAST_ERROR = "com.example.audioapp.Audio573378.PlaylistManager.broadcast.ERROR";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Command actions read by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
   */
  private static final String ACTION_CANCEL = "com.example.audioapp.Audio573378.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.example.audioapp.Audio573378.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.example.audioapp.Audio573378.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.example.audioapp.Audio573378.PlaylistManager.action.SAVE";
  /**
   * Only PLAYLIST_ID and STATUS are public, since receivers of the broadcasts read them back.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Static, so it outlives a service instance and other components can read it through
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
   */
  private volatile boolean cancelled = false;
  /**
   * The in-flight builder and loader are kept in fields so that onStartCommand and onDestroy can
   * cancel them from the main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader playlistIo;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * In-memory copy of the status; setStatus also mirrors it in preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio573378_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio573378_PlaylistManager");
  }
  
  /**
   * Reads the current status field, so callers call setStatus first; the file-name and id extras
   * are added only when non-null, so receivers must treat them as optional.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Explicit LOAD intent for this service; the age extra stored here is what onHandleIntent passes
   * to loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio573378_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * A stored name that matches no PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // The status lives in preferences so that these static queries work from other components
    // without a service instance.
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.example.audioapp.Audio573378.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * These predicates read the persisted value, so they reflect the last setStatus call even after
   * the service instance is gone.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns a playlist only when the file is read and fresh enough (status FRESH); otherwise it
   * returns null and leaves status as STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    // Stored in the field before reading so a cancel arriving mid-read can mark this loader.
    playlistIo = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistIo != null)
      try
      {
        long timeMillis = System.currentTimeMillis();
        playlistIo.read(this, fileName);
        // A loader cancelled by onStartCommand or onDestroy lands here; onHandleIntent then sees
        // isCancelled and replaces ERROR_LOADING with CANCELLED_LOADING.
        if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null; 
        }
        // Age of the saved data: with the one-day default of 86,400,000 ms, a file stamped
        // 90,000,000 ms ago is STALE, while a maxAgeMillis of 0 accepts any age.
        timeMillis -= playlistIo.timestamp;
        // A saved playlist older than maxAgeMillis (or dated in the future) is not used
        if (maxAgeMillis > 0L && (timeMillis < 0L || timeMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          Playlist loaded = playlistIo.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent sets currentPlaylist and
          // broadcasts.
          AudioService.playlistLoaded(loaded);
          return loaded;
        } 
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    // Still null here: reached only on STALE or after a caught exception.
    return playlist;
  }
  
  /**
   * A null playlist, or a null or empty name, falls through to ERROR_SAVING and an error
   * broadcast, as does a failed write; success sends SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      // Set before the loader exists so onDestroy, which checks for SAVING, leaves this write
      // alone.
      setStatus(PlaylistStatus.SAVING);
      playlistIo = new Playlist.PlaylistLoader(playlist);
      if (playlistIo == null)
        return; 
      try {
        this.playlistIo.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * commit writes synchronously, so the new value is stored before the worker moves on and other
   * components querying getStatus see it at once.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.example.audioapp.Audio573378.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * Shared leading part of every action string above.
   */
  public static String getActionPrefix() {
    return "com.example.audioapp.Audio573378.PlaylistManager.";
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained before any intent is handled; every broadcast path uses it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Stop unfinished work, but let a running save complete
    if (status != PlaylistStatus.SAVING && 
      playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning()))
      playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    // The builder is cancelled whatever the status.
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before validating the name so the static queries already report the service as busy.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day. createLoadIntent always supplies 0, which
        // removes the age limit.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation wins over a result: even a loaded playlist is then neither broadcast nor
        // stored. A cancelled builder left from an earlier EXPAND on this instance also counts.
        if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before broadcasting so a receiver calling getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(broadcast);
          } 
          return;
        } 
        // Carries the status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) so receivers
        // can tell why nothing loaded.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(broadcast);
        return;
      } 
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // A missing extra yields 0, which is not a resource id, so getStringArray below throws
          // Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // Saving needs the flag and a name other than ""; a null name passes this test, but
          // savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(fileName) && intent
            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            saveAfterExpanding = true; 
          Playlist expanded = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;

          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder keeps the current playlist's id and title and gets the metadata fields
              // below; its tracks come from the four resource arrays.
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = playlist.description;
                this.expander.artwork = playlist.artwork;
                this.expander.ownerClassName = playlist.ownerClassName;
                this.expander.author = playlist.author;
                this.expander.version = playlist.version;
                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              } 
            } 
          } 
          // Catches a cancel that onStartCommand or onDestroy sent while build was running, even
          // if build still returned a playlist.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          if (expanded != null) {
            // AudioService is told before currentPlaylist is swapped and the broadcast goes out.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(expanded);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          if (expanded != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            this.localBroadcastManager.sendBroadcast(broadcast);
          } 
          // Runs on the same worker thread after the broadcast, so SAVED or ERROR_SAVING replaces
          // EXPANDED as the stored status.
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName); 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } 
        return;
      } 
      if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again once its arguments pass its checks.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while the worker may be busy, so cancellation has to happen here
    // rather than wait in the queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      Playlist.PlaylistLoader playlistLoader = this.playlistIo;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      Playlist.PlaylistBuilder playlistBuilder = this.expander;
      if (playlistBuilder != null)
        playlistBuilder.cancel(); 
      // IntentService's onDestroy then stops its worker looper, so intents still queued are
      // dropped; the current onHandleIntent call runs to its next cancel check.
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
