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
 * The screen of playlist 573381. Its playlist comes from its own Audio573381_PlaylistManager:
 * loaded from the saved file, expanded from the track arrays when that file is missing or stale
 * (and on refresh from the options menu), and saved when the screen stops. A tap on a row plays
 * the track through AudioService; a row's context menu shows the track's info: dialog 3 while
 * its track-info helpers look it up, then dialog 2.
 */
public class Audio573381 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  static final int TRACK_INFO_DIALOG = 2;
  static final int GETTING_TRACK_INFO_DIALOG = 3;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final String PLAYLIST_FILE = "Audio573381_playlist.json";

  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistAdapter adapter;
  private Playlist playlist;
  private AudioService audioService;
  private boolean serviceBound;
  private MenuItem refreshItem;
  private boolean progressPending;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  AudioItem pendingTrackInfoItem;
  CacheTask infoTask;
  volatile String lastFailedUrl;

  private final ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioService = null;
    }
  };

  /**
   * The rows show which track plays or is paused, so they are redrawn when the player's state
   * changes.
   */
  private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      adapter.notifyDataSetChanged();
    }
  };

  /**
   * A loaded or expanded playlist is shown; a missing or stale one is expanded. An expansion's
   * result or an error ends the refresh progress.
   */
  private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Audio573381_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
        expandPlaylist();
        return;
      }
      Playlist current = Audio573381_PlaylistManager.getCurrentPlaylist();
      if (!Audio573381_PlaylistManager.BROADCAST_ERROR.equals(action) && current != null) {
        playlist = current;
        adapter.setPlaylist(playlist);
      }
      if (!Audio573381_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action))
        stopRefreshProgress();
    }
  };

  /**
   * A saved playlist older than a day is stale, and the manager answers that it was
   * not loaded.
   */
  private void loadPlaylist() {
    Intent intent = new Intent(Audio573381_PlaylistManager.ACTION_LOAD, null, this, Audio573381_PlaylistManager.class);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    startService(intent);
  }

  /**
   * The manager expands the playlist it holds, so the template is handed to it before the intent
   * is sent; it saves the result.
   */
  private void expandPlaylist() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio573381/playlist_1013396_869645_573381";
    Audio573381_PlaylistManager.setCurrentPlaylist(builder.build());
    Intent intent = new Intent(Audio573381_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio573381_PlaylistManager.class);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio573381_track_files);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio573381_track_titles);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio573381_track_descriptions);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio573381_track_types);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
    startRefreshProgress();
  }

  private void savePlaylist() {
    Intent intent = new Intent(Audio573381_PlaylistManager.ACTION_SAVE, null, this, Audio573381_PlaylistManager.class);
    intent.putExtra(Audio573381_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    Audio573381_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * When the menu has not been created yet, progressPending defers the progress to
   * onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshItem != null)
      MenuItemCompat.expandActionView(refreshItem);
    progressPending = (refreshItem == null);
  }

  private void stopRefreshProgress() {
    if (refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);
    progressPending = false;
  }

  /**
   * The screen's playlist is handed to the service before the play intent, so TRACK_INDEX refers
   * to this list.
   */
  private void playTrack(int index) {
    if (adapter.getItem(index) != null && audioService != null) {
      playlist.setCurrentIndex(index);
      audioService.setPlaylist(playlist);
      audioService.startOffset = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
      startService(intent);
    }
  }

  private boolean isDifferentFromLastBad(String uri) {
    return uri != null && !uri.equals(lastFailedUrl);
  }

  /**
   * A live stream's status (Audio573381TrackInfoDownloadCallback) puts its song on air under the
   * title and its listeners and bitrate in the stream row; without one (null or the empty marker)
   * only the item's title and description show. Posted, as the lookup may still be preparing dialog 3.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    endTrackInfoLookup(this);
    handler.post(new Runnable() {
      @Override
      public final void run() {
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        String lineSeparator = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
          if (trackInfo.getSongTitle().length() > 0)
            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
          trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
              + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
              + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
              + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        removeTrackInfoDialog(Audio573381.this);
        showingTrackInfo = true;
        resetTrackInfoScroll(Audio573381.this);
        showDialog(TRACK_INFO_DIALOG);
      }
    });
  }

  static void showTrackInfo(Audio573381 audio, AudioItem item, DownloadResult result) {
    audio.showTrackInfo(item, result.trackInfo);
  }

  /**
   * Ends the lookup, so a cancel of the progress dialog no longer cancels it.
   */
  static void endTrackInfoLookup(Audio573381 audio) {
    audio.infoTask = null;
    audio.pendingTrackInfoItem = null;
  }

  /**
   * Dialog 2 is built again on showDialog, and onPrepareDialog binds the fields into it.
   */
  static void removeTrackInfoDialog(Audio573381 audio) {
    audio.removeDialog(TRACK_INFO_DIALOG);
  }

  /**
   * The new info opens at its top.
   */
  static void resetTrackInfoScroll(Audio573381 audio) {
    audio.trackInfoScrollY = 0;
  }

  /**
   * A row of dialog 2 shows, with its heading and line, only when it has a value.
   */
  private void bindTrackInfoRow(int headingId, int lineId, int textId, String value) {
    int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView text = (TextView) trackInfoView.findViewById(textId);
    text.setText(value);
    text.setVisibility(visibility);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio573381_activity_title);
    RecyclerView trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    trackList.setLayoutManager(new LinearLayoutManager(this));
    adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio573381);
    adapter.cacheActions = false;
    trackList.setAdapter(adapter);
    if (savedInstanceState != null) {
      // The keys are the ones onSaveInstanceState writes.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    }
    // While the manager is already at work, its result arrives through playlistManagerReceiver.
    if (!Audio573381_PlaylistManager.isLoadingOrExpanding(this))
      loadPlaylist();
    else if (Audio573381_PlaylistManager.isExpanding(this))
      startRefreshProgress();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (!serviceBound) {
      Intent service = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
      service.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
      serviceBound = bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter playerFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
    localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
    IntentFilter playlistFilter = new IntentFilter(Audio573381_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    playlistFilter.addAction(Audio573381_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    playlistFilter.addAction(Audio573381_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    playlistFilter.addAction(Audio573381_PlaylistManager.BROADCAST_ERROR);
    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
    localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
    adapter.notifyDataSetChanged();
  }

  /**
   * The playlist is saved when leaving the screen, unless the manager is saving or expanding it.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlist != null && !Audio573381_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      audioService = null;
    }
    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    stopRefreshProgress();
  }

  /**
   * The running lookup is cancelled, so its result cannot open a dialog on a destroyed screen.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null)
      infoTask.cancel(true);
    endTrackInfoLookup(this);
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    outState.putString("LastBad7Html", lastFailedUrl);
    if (showingTrackInfo && trackInfoView != null)
      outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_refresh_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    if (progressPending)
      startRefreshProgress();
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != R.id.refresh)
      return super.onOptionsItemSelected(item);
    expandPlaylist();
    return true;
  }

  @Override
  public final void onItemClick(int index) {
    playTrack(index);
  }

  /**
   * Each item's id is the row index and its group the action.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    AudioItem item = adapter.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    }
  }

  /**
   * Dialog 3 shows while onPrepareDialog looks up the info of pendingTrackInfoItem.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    AudioItem item = adapter.getItem(menuItem.getItemId());
    if (menuItem.getGroupId() != CONTEXT_MENU_GROUP_TRACK_INFO || item == null)
      return super.onContextItemSelected(menuItem);
    pendingTrackInfoItem = item;
    showDialog(GETTING_TRACK_INFO_DIALOG);
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();

      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // A cancel only acts while a lookup runs; a result has already ended it.
            if (infoTask != null) {
              infoTask.cancel(true);
              endTrackInfoLookup(Audio573381.this);
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Dialog 2 binds the collected info. Dialog 3 starts the lookup of pendingTrackInfoItem: a live
   * stream's status page, unless its address had none before; an asset's or a remote track's
   * tags. Every path ends in dialog 2, or, with no track to look up (a screen made again while
   * dialog 3 was up), in a toast.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        bindTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        bindTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        bindTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        bindTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        bindTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        // Posted, so the scroll runs once the dialog has laid out its content.
        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        scroll.post(new Runnable() {
          @Override
          public final void run() {
            scroll.scrollTo(0, trackInfoScrollY);
          }
        });
      }
      return;
    }
    if (id != GETTING_TRACK_INFO_DIALOG)
      return;
    AudioItem item = pendingTrackInfoItem;
    if (item == null) {
      handler.post(new Audio573381TrackInfoErrorRunnable(this));
    } else if (item.type.isLiveStream()) {
      if (isDifferentFromLastBad(item.url)) {
        TrackDownloader loader = new TrackDownloader(new Audio573381TrackInfoDownloadCallback(this, item));
        infoTask = loader;
        loader.execute(item.url);
      } else {
        showTrackInfo(item, TrackInfo.empty());
      }
    } else if (item.isAsset()) {
      AssetTagTask assetTask = new AssetTagTask(new Audio573381TrackInfoListener(this, item));
      infoTask = assetTask;
      try {
        // An asset's path is relative to the playlist's folder.
        String folder = playlist.folder;
        assetTask.execute(getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url));
      } catch (IOException e) {
        endTrackInfoLookup(this);
        handler.post(new Audio573381BasicTrackInfoRunnable(this, item));
      }
    } else {
      UrlTagTask urlTask = new UrlTagTask(new Audio573381TrackInfoListener(this, item));
      infoTask = urlTask;
      urlTask.execute(item.url);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio573381_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The screen has no music controls to colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
