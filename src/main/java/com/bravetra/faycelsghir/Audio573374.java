/*
 * Keeps the shown playlist in step with Audio573374_PlaylistManager through local broadcasts.
 * onCreate asks the manager to load, a PLAYLIST_NOT_LOADED reply starts an expansion, and a LOADED
 * or EXPANDED reply hands the manager's static current playlist to the adapter. The playlist
 * reaches the manager through that static setter rather than the intent, so the setter has to run
 * before each EXPAND or SAVE intent. onStart binds AudioService and registers both receivers, and
 * onStop saves, unbinds and unregisters them, so taps play and rows refresh only while the screen
 * is started. The track-info values live in plain fields and in the saved state, so dialog 2 can
 * be filled again after the screen is made again.
 */
package com.bravetra.faycelsghir;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screen of playlist 573374. Its playlist is loaded by its own Audio573374_PlaylistManager
 * from the saved file, expanded from the track arrays when that file is missing or stale (and on
 * refresh from the options menu), and saved when the screen stops. A tap on a row plays the track
 * through AudioService; a row's context menu shows the track's info: dialog 3 while it is looked
 * up, then dialog 2.
 */
public class Audio573374 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * The file the manager loads from and saves to; the same name goes into the LOAD, EXPAND and
   * SAVE intents.
   */
  private static final String FILENAME = "Audio573374_playlist.json";
  /**
   * Prefix of every extra key sent to the manager, e.g. EXTRA + "FILENAME".
   */
  private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
  /**
   * Shared by all instances; isParentReachable uses it to look for an Up target among
   * getParentClassNamesArray().
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Posts the dialog-3 follow-ups (closing it, the basic info, the error toast) to the main
   * thread, so they run after onPrepareDialog has returned.
   */
  private final Handler handler = new Handler();
  private PlaylistAdapter adapter;
  /**
   * Null until the manager broadcasts a playlist, so the click, context-menu and save paths check
   * it first.
   */
  private Playlist playlist;
  /**
   * Set while AudioService is connected and null otherwise; playTrack does nothing while it is
   * null.
   */
  private AudioService audioService;
  /**
   * Whether bindService succeeded, so onStart binds only once and onStop unbinds only what was
   * bound.
   */
  private boolean serviceBound;
  private LocalBroadcastManager broadcastManager;
  /**
   * The refresh item whose expanded action view is the refresh animation; null until
   * onCreateOptionsMenu runs.
   */
  private MenuItem refreshItem;
  /**
   * Remembers an animation asked for before the menu existed, so onCreateOptionsMenu can start it
   * then.
   */
  private boolean refreshAnimating;
  /**
   * Content of dialog 2, inflated in onCreateDialog; null until that dialog was first created.
   */
  private View trackInfoView;
  /**
   * True from when the info is filled in until dialog 2 is closed by OK or cancel; onPrepareDialog
   * binds, and onSaveInstanceState saves the scroll, only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset applied to dialog 2; reset to 0 for new info and read back from the scroll view
   * when state is saved.
   */
  int trackInfoScrollY;
  /**
   * These values are what dialog 2 shows; an empty title shows track_has_no_title, and any other
   * empty value hides its row.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info dialog 3 looks up; set by onContextItemSelected and cleared by
   * endTrackInfoLookup. It is not saved, so after recreation dialog 3 finds it null and closes
   * itself.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task, kept so that cancelling dialog 3 or destroying the screen can cancel
   * it.
   */
  CacheTask pendingTask;
  /**
   * A live-stream URL to skip: hasNewUrl compares against it so the stream shows only the basic
   * info. Volatile, so a write from another thread is seen here.
   */
  volatile String lastFailedUrl;

  private final ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      // Unwraps the service from the binder AudioService returns for this local bind.
      Audio573374.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Called when the service's process is lost; playTrack then does nothing until it connects
      // again.
      Audio573374.this.audioService = null;
    }
  };

  /** The rows show which track plays or is paused, so they are redrawn when the player's state changes. */
  private final BroadcastReceiver playerReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Audio573374.this.adapter.notifyDataSetChanged();
    }
  };

  /**
   * A loaded or expanded playlist is shown; a missing or stale one is expanded. An expansion's
   * result or error ends the refresh animation.
   */
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Strips the manager's prefix, e.g. prefix + "broadcast.PLAYLIST_LOADED" becomes
      // "broadcast.PLAYLIST_LOADED".
      String action = intent.getAction().substring(Audio573374_PlaylistManager.getPrefix().length());
      if (action.equals("broadcast.PLAYLIST_NOT_LOADED")) {
        // No usable saved file, so the tracks are built again from the resource arrays.
        expandPlaylist();
      } else if (action.equals("broadcast.PLAYLIST_LOADED") || action.equals("broadcast.PLAYLIST_EXPANDED")) {
        // The result comes through the manager's static current playlist, not the intent; a null
        // there leaves the shown list as it was.
        Playlist current = Audio573374_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          Audio573374.this.playlist = current;
          Audio573374.this.adapter.setPlaylist(current);
        }
      }
      // An ERROR ends the animation too, so the refresh item does not stay expanded after an
      // expansion that went wrong.
      if (action.equals("broadcast.PLAYLIST_EXPANDED") || action.equals("broadcast.ERROR")) {
        stopRefreshAnimation();
      }
    }
  };

  /**
   * maxAgeMillis goes to the manager with the file name; a file older than that counts as stale.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent(Audio573374_PlaylistManager.getPrefix() + "action.LOAD", null, this, Audio573374_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", FILENAME);
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The manager expands the playlist it is handed through its static setter, which must run
   * before the intent is sent, and saves the result.
   */
  private void expandPlaylist()
  {
    // The builder records the asset folder of this playlist's tracks and this class's name as
    // owner.
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.path = "Audio573374/playlist_1013396_869645_573374";
    playlistBuilder.ownerClassName = getClass().getName();
    Audio573374_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    Intent intent = new Intent(Audio573374_PlaylistManager.getPrefix() + "action.EXPAND", null, getApplicationContext(), Audio573374_PlaylistManager.class);
    // The track arrays go as resource ids, for the manager to read itself.
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio573374_track_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio573374_track_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio573374_track_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio573374_track_types);
    intent.putExtra(EXTRA + "FILENAME", FILENAME);
    // SAVE_AFTER_EXPANDING has the manager write the result to FILENAME, so the next load finds a
    // fresh file.
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The animation runs until a PLAYLIST_EXPANDED or ERROR broadcast, or until onStop.
    startRefreshAnimation();
  }

  private void savePlaylist()
  {
    Intent intent = new Intent(Audio573374_PlaylistManager.getPrefix() + "action.SAVE", null, this, Audio573374_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", FILENAME);
    // As in expandPlaylist, the playlist is handed over through the static setter before the
    // intent is sent.
    Audio573374_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
    }
    // without the menu item yet, it starts once the menu is created
    this.refreshAnimating = this.refreshItem == null;
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.refreshAnimating = false;
  }

  /** Nothing plays until the service is bound, which onStart asks for. */
  private void playTrack(int position)
  {
    // The position is the adapter row, which is also the playlist index.
    AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
    if (item != null && this.audioService != null) {
      // The service gets the whole playlist with its current index; startOffset 0 plays the track
      // from its start.
      this.playlist.setCurrentIndex(position);
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startOffset = 0;
      this.audioService.setAutoResume(false);
      // The intent uses the service's own play action and class, with the index also as an extra.
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", position);
      startService(intent);
    }
  }

  private boolean hasNewUrl(String url)
  {
    // A null URL is never new, so such a stream shows the basic info; e.g. url "a" after "a" was
    // recorded as failed is not new either.
    return url != null && !url.equals(this.lastFailedUrl);
  }

  /**
   * Without a stream status (null or the empty marker), the dialog holds only the item's own title
   * and description.
   */
  private void showTrackInfo(AudioItem item, TrackInfo trackInfo)
  {
    // Ends the lookup before closing dialog 3, so a late cancel of it no longer cancels the
    // finished task.
    endTrackInfoLookup(this);
    removeDialog(3);
    this.trackInfoTitle = item.title;
    this.trackInfoShoutcast = "";
    // TrackInfo.empty() is compared by identity, so only that shared instance counts as the empty
    // marker.
    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // The stream's song title follows the item's title after a blank line, e.g. "Radio", two
      // separators, "Song".
      if (trackInfo.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
      }
      // Five lines: online when streamStatus is any nonzero value, else offline; then current and
      // unique listeners, peak, max and bitrate.
      this.trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
          + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
          + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
          + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    }
    // A stream has no tags here, so artist, album and year stay empty and their rows hide.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
    // Dialog 2 is dropped and built again so it shows the new values, opening at its top.
    removeTrackInfoDialog(this);
    resetTrackInfoScroll(this);
    this.showingTrackInfo = true;
    showDialog(2);
  }

  /**
   * Entry for the download callback: passes the downloaded stream info to the instance method.
   */
  static void showTrackInfo(Audio573374 audio, AudioItem item, DownloadResult result)
  {
    audio.showTrackInfo(item, result.trackInfo);
  }

  /** Ends the lookup, so a cancel of the progress dialog no longer cancels it. */
  static void endTrackInfoLookup(Audio573374 audio)
  {
    audio.pendingTask = null;
    audio.pendingItem = null;
  }

  /** Dialog 2 is built again on showDialog(2), and onPrepareDialog binds the fields into it. */
  static void removeTrackInfoDialog(Audio573374 audio)
  {
    audio.removeDialog(2);
  }

  /** The new info opens at its top. */
  static void resetTrackInfoScroll(Audio573374 audio)
  {
    audio.trackInfoScrollY = 0;
  }

  /** A row of dialog 2 shows, with its heading and divider, only when it has a value. */
  private void bindRow(int headingId, int lineId, int textId, String value)
  {
    // Null or empty hides heading, divider and text together, e.g. a stream with no album shows no
    // album row at all.
    int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
    this.trackInfoView.findViewById(headingId).setVisibility(visibility);
    this.trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = this.trackInfoView.findViewById(textId);
    textView.setText(value);
    textView.setVisibility(visibility);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio573374_activity_title);
    RecyclerView trackList = findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    trackList.setLayoutManager(new LinearLayoutManager(this));
    // The screen itself is both the row-click and the context-menu listener; rows use this
    // playlist's own layout.
    this.adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio573374);
    this.adapter.cacheActions = false;
    trackList.setAdapter(this.adapter);
    // Restores the info values under the keys onSaveInstanceState wrote; the framework shows
    // managed dialogs again and onPrepareDialog binds these values into dialog 2.
    if (bundle != null) {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.lastFailedUrl = bundle.getString("LastBad7Html");
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
    }
    // A saved playlist older than a day is stale and is expanded again.
    if (!Audio573374_PlaylistManager.isLoadingOrExpanding(this)) {
      // Loads only when the manager is idle, so a recreated screen doesn't start a second load.
      loadPlaylist(DateUtils.DAY_IN_MILLIS);
    } else if (Audio573374_PlaylistManager.isExpanding(this)) {
      // An expansion already under way just gets its animation back.
      startRefreshAnimation();
    }
    // Volume keys change the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection fills
    // audioService once connected.
    if (!this.serviceBound) {
      Intent intent = new Intent("com.bravetra.faycelsghir.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
      this.serviceBound = bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Both receivers are local and live only from onStart to onStop.
    IntentFilter playerFilter = new IntentFilter("com.bravetra.faycelsghir.broadcast.STATE_CHANGED");
    playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
    this.broadcastManager.registerReceiver(this.playerReceiver, playerFilter);
    String prefix = Audio573374_PlaylistManager.getPrefix() + "broadcast.";
    IntentFilter playlistFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
    playlistFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
    playlistFilter.addAction(prefix + "PLAYLIST_EXPANDED");
    playlistFilter.addAction(prefix + "ERROR");
    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
    this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
    // Redraws rows, since the playing track may have changed while the screen was stopped and its
    // receiver was off.
    this.adapter.notifyDataSetChanged();
  }

  /** The playlist is saved unless the manager is already saving or expanding it. */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.playlist != null && !Audio573374_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // audioService is cleared here because unbinding does not call onServiceDisconnected.
    if (this.serviceBound) {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.audioService = null;
    }
    this.broadcastManager.unregisterReceiver(this.playerReceiver);
    this.broadcastManager.unregisterReceiver(this.playlistReceiver);
    // While stopped no broadcast reaches the screen to end the animation, so it is collapsed now.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a running lookup with interrupt, so its listener finds no pending task afterwards.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /** The keys are the ones onCreate reads. */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    bundle.putString("LastBad7Html", this.lastFailedUrl);
    // The scroll is read from the live view only while the info shows; otherwise the key is absent
    // and onCreate restores 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      bundle.putInt("TrackInfoScrollY", this.trackInfoView.findViewById(R.id.scrollview).getScrollY());
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_refresh_menu, menu);
    // Keeps the item for the refresh animation, and starts an animation that was asked for before
    // this point.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.refreshAnimating) {
      startRefreshAnimation();
    }
    // Finishes through the base with tintIcons false, so the menu icons keep their own colours.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    if (menuItem.getItemId() == R.id.refresh) {
      // Refresh rebuilds the playlist from the arrays and saves it, whatever the age of the saved
      // file.
      expandPlaylist();
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public final void onItemClick(int position)
  {
    playTrack(position);
  }

  /** Each item's id is the row index and its group the action, 6 being the track info. */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
  {
    AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      // E.g. row 4 adds an item with group 6 and id 4, which onContextItemSelected maps back to
      // playlist item 4.
      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  /** Dialog 3 shows while onPrepareDialog looks up the info of pendingItem. */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is read back as the playlist index; other groups, or a missing item, go to the
    // base.
    AudioItem item = this.playlist != null ? this.playlist.getItem(menuItem.getItemId()) : null;
    if (menuItem.getGroupId() != 6 || item == null) {
      return super.onContextItemSelected(menuItem);
    }
    // pendingItem must be set before showDialog(3), since onPrepareDialog starts the lookup from
    // it.
    this.pendingItem = item;
    showDialog(3);
    return true;
  }

  /**
   * Id 2 is the track info dialog; both its exits clear showingTrackInfo. Id 3 is the progress
   * dialog; cancelling it cancels the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
      case 2:
        // Kept in the field so that bindRow and onSaveInstanceState can reach the dialog's views.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            Audio573374.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Audio573374.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancel stops the task and ends the lookup; the dialog is removed so it is built again
        // next time.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (Audio573374.this.pendingTask != null) {
              Audio573374.this.pendingTask.cancel(true);
              endTrackInfoLookup(Audio573374.this);
            }
            removeDialog(3);
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Dialog 2 shows the collected info. Dialog 3 starts the lookup for pendingItem: a live stream's
   * status page, unless its URL had none before; an asset's or a remote track's tags. With no item
   * (after the screen was made again), it closes.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Binds only while the info is meant to show and the view exists.
    if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
      TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
      titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      bindRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
      bindRow(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
      bindRow(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
      bindRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
      bindRow(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
      // posted, so that it runs once the text is laid out
      final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      scrollView.post(new Runnable()
      {
        @Override
        public final void run()
        {
          scrollView.scrollTo(0, Audio573374.this.trackInfoScrollY);
        }
      });
    } else if (id == 3) {
      AudioItem item = this.pendingItem;
      if (item == null) {
        // Posted, since the dialog is still being shown while it is prepared.
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      } else if (item.type.isLiveStream()) {
        // A stream whose URL is not new skips the download and shows only the item's own title and
        // description.
        if (hasNewUrl(item.url)) {
          TrackDownloader infoTask = new TrackDownloader(new Audio573374TrackInfoDownloadCallback(this, item));
          this.pendingTask = infoTask;
          infoTask.execute(item.url);
        } else {
          this.handler.post(new Audio573374BasicTrackInfoRunnable(this, item));
        }
      } else if (item.isAsset()) {
        AssetTagTask assetTask = new AssetTagTask(new Audio573374TrackInfoListener(this, item));
        this.pendingTask = assetTask;
        try {
          // The asset path joins the playlist folder, e.g. folder "a" and url "b.mp3" open
          // "a/b.mp3"; with no folder the url is used alone.
          String folder = this.playlist.folder;
          assetTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url));
        } catch (IOException e) {
          endTrackInfoLookup(this);
          this.handler.post(new Audio573374TrackInfoErrorRunnable(this));
        }
      } else {
        // Any other track is remote, so its tags are read from its URL.
        UrlTagTask urlTask = new UrlTagTask(new Audio573374TrackInfoListener(this, item));
        this.pendingTask = urlTask;
        urlTask.execute(item.url);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio573374_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Up candidates come from activity_000_classes; the first one this app declares as an activity
    // is the target.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    // Up opens the parent screen instead of only closing this one.
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // The Up arrow shows only when one of the parent classes is a declared activity.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    // The layout's toolbar becomes the action bar.
    return true;
  }

  /** The screen has no music controls to colour. */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor)
  {
  }

  @Override
  protected void setContentView()
  {
    // audio_main holds the toolbar and the recycler that onCreate looks up.
    setContentView(R.layout.audio_main);
  }
}
