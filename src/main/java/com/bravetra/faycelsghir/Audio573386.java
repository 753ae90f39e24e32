/*
 * Lists one playlist's tracks, plays a tapped track through a bound AudioService, and shows
 * per-track info dialogs fed by background lookups. Playlist data never comes from this class
 * directly: it starts Audio573386_PlaylistManager with load, expand or save intents, the manager
 * answers with local broadcasts, and the list itself passes both ways through the manager's static
 * current-playlist slot. onStart binds the player and registers both receivers, and onStop saves,
 * unbinds and unregisters, so these must stay paired. Track info moves from a context-menu choice
 * into pendingTrackItem, then into a task held in infoTask, then into the info fields that dialog
 * 2 binds. The package-private fields and static helpers let the track-info classes, which are
 * handed this activity, store results and close dialogs.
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
 * The screen of playlist 573386. Its own Audio573386_PlaylistManager loads the saved playlist,
 * expands it from the track arrays when the file is missing or stale (and on refresh from the
 * options menu), and saves it when the screen stops. A tap on a row plays the track through
 * AudioService; a row's context menu shows the track's info: dialog 3 while the track-info helpers
 * look it up, then dialog 2 with title, artist, album, year, comment and file name.
 */
public class Audio573386 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * The same file name goes to load, save and expand-with-save, so the list saved is the one
     * read back on the next start.
     */
    private static final String PLAYLIST_FILE = "Audio573386_playlist.json";

    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Built while the activity is constructed on the main thread, so the runnables posted to it
     * run there and may touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistAdapter adapter;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Holds bindService's result, so onStart does not bind twice and onStop unbinds only a
     * connection that was made.
     */
    private boolean serviceBound;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu acts
     * on it.
     */
    private boolean refreshSpinning;

    /**
     * Inflated in onCreateDialog(2); null until dialog 2 is first built, and onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Applied to dialog 2's scroll view after its text is bound; set back to 0 when new info
     * arrives, so fresh info opens at the top.
     */
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    /**
     * Set just before showDialog(2) and cleared by OK or cancel; onPrepareDialog binds the fields
     * only while it is true.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem; // while getting track info
    CacheTask infoTask; // current task getting track info
    /**
     * When a live stream's URL equals this value, dialog 3 skips the download and shows the basic
     * info at once.
     */
    volatile String lastFailedUrl; // URL of a live stream without status page

    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Until this runs audioService is null, and onItemClick ignores taps, so a tap made
            // before the connection plays nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Cleared so later taps do nothing instead of reaching a service that is gone.
            audioService = null;
        }
    };

    /**
     * The rows show which track plays or is paused, so they are drawn again when the player's
     * state changes.
     */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * A loaded or expanded playlist is shown; a missing or stale one is expanded. The end of an
     * expand, or an error, stops the refresh spinner.
     */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // NOT_LOADED returns early and leaves the spinner alone, because the expand it starts
            // turns the spinner on.
            if (Audio573386_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                requestPlaylistExpand();
                return;
            }
            if (Audio573386_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                || Audio573386_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // The list is read from the manager's static slot; if that slot is null, the list
                // already shown stays.
                Playlist loadedPlaylist = Audio573386_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    adapter.setPlaylist(playlist);
                }
            }
            // LOADED leaves the spinner as it is; EXPANDED and ERROR both stop it.
            if (!Audio573386_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                stopRefreshSpinner();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573386_activity_title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio573386);
        adapter.cacheActions = false;
        recyclerView.setAdapter(adapter);

        // A rotate loses neither the info dialog nor a pending info fetch.
        if (savedInstanceState != null)
        {
            // These keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("StatusMessage");
            // Null when no fetch was pending, since onSaveInstanceState writes this key only for a
            // non-null item.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("InfoTitle");
            infoArtist = savedInstanceState.getString("InfoArtist");
            infoAlbum = savedInstanceState.getString("InfoAlbum");
            infoYear = savedInstanceState.getString("InfoYear");
            infoComment = savedInstanceState.getString("InfoComment");
            infoFileName = savedInstanceState.getString("InfoFileName");
            // Defaults to 0 when the dialog was not showing, because the offset is then not saved.
            infoScrollY = savedInstanceState.getInt("InfoScrollY", 0);
        }

        // While the manager is loading or expanding, its broadcast brings the list. One day is
        // 24 * 60 * 60 * 1000 = 86,400,000 ms; an older saved list is stale.
        if (Audio573386_PlaylistManager.isLoading(this) == false)
        {
            requestPlaylistLoad(24 * 60 * 60 * 1000);
        }
        else if (Audio573386_PlaylistManager.isExpanding(this) == true)
        {
            // The manager is already busy, so no load is requested; if it is expanding, the
            // spinner is shown again for this new instance.
            startRefreshSpinner();
        }

        // Volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (serviceBound == false)
        {
            Intent playerIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            playerIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running; a false result leaves
            // serviceBound false, so the next onStart tries again.
            serviceBound = bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts sent while the screen is stopped are missed, because this receiver is
        // unregistered in onStop.
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

        filter = new IntentFilter(Audio573386_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio573386_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio573386_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio573386_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // Redraws the rows because the player may have changed state while the receiver was off.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is already saving or expanding.
        if (playlist != null && Audio573386_PlaylistManager.isBusy(this) == false)
        {
            // Hands the current list to the manager, which writes it to PLAYLIST_FILE.
            savePlaylist();
        }
        if (serviceBound == true)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared so onItemClick cannot reach the service after unbinding.
            audioService = null;
        }
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Collapses the refresh action view and drops any pending spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled with interruption even on a rotate; the pendingTrackItem
        // written earlier by onSaveInstanceState lets the next instance fetch again.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only when non-null, which is why onCreate can read back null.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("StatusMessage", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is saved only while dialog 2 is showing and its view exists; otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            outState.putInt("InfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        outState.putString("InfoTitle", infoTitle);
        outState.putString("InfoArtist", infoArtist);
        outState.putString("InfoAlbum", infoAlbum);
        outState.putString("InfoYear", infoYear);
        outState.putString("InfoComment", infoComment);
        outState.putString("InfoFileName", infoFileName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_refresh_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A spinner requested before the menu existed starts now that refreshMenuItem is set.
        if (refreshSpinning == true)
        {
            startRefreshSpinner();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh)
        {
            // A refresh always rebuilds the list from the track arrays, whatever the age of the
            // saved file.
            requestPlaylistExpand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int index)
    {
        // Taps made before the manager has supplied a list, or before the service connects, are
        // ignored.
        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        if (audioItem != null && audioService != null)
        {
            // The index is stored in the playlist before the playlist goes to the service, and it
            // also travels in the intent.
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            // Offset 0 starts the chosen track from its beginning.
            audioService.startOffset = 0;
            audioService.setAutoResume(false);
            // The play action and the target class both come from the connected service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            startService(playIntent);
        }
    }

    /**
     * The item's id is the row index and its group the action, 6 being the track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 marks the track-info action and the item id carries the row index;
            // onContextItemSelected reads both back.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Dialog 3 shows while onPrepareDialog gets the info of pendingTrackItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is used as a row index; any other group, or a row with no track, goes to
        // super.
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() != 6 || audioItem == null)
        {
            return super.onContextItemSelected(item);
        }
        // Must be set before showDialog(3), because onPrepareDialog(3) reads it to choose and
        // start the fetch.
        pendingTrackItem = audioItem;
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // show track info
            {
                // The rows the shared layout has for the stream and the description hold this
                // screen's comment and file name.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) trackInfoView.findViewById(R.id.shoutcast_heading)).setText(R.string.Audio573386_comment);
                ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio573386_file_name);
                // Built once and reused by showDialog(2) until removeTrackInfoDialog removes it;
                // onPrepareDialog fills in the text.
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false; // so it's not reshown on rotate
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3: // getting track info
            {
                // Back cancels this dialog, which triggers the cancel listener below.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled and cleared; a null infoTask means the
                        // lookup has already ended.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            endTrackInfoLookup(Audio573386.this);
                        }
                        // Removed rather than only dismissed, so it is no longer kept among the
                        // activity's managed dialogs.
                        removeDialog(3);
                    }
                });
                return progress;
            }
        }
        // Any other id goes to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the fields; dialog 3 starts the fetch for pendingTrackItem: a live stream's
     * status page unless its URL had none before (Audio573386TrackInfoDownloadCallback, else
     * Audio573386BasicTrackInfoRunnable), an asset's or a remote track's tags
     * (Audio573386TrackInfoListener), or the failure (Audio573386TrackInfoErrorRunnable) when the
     * asset cannot be opened.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo == true && trackInfoView != null)
        {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the placeholder string instead of a blank line.
            textView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
            bindInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            bindInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            bindInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            bindInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            bindInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoFileName);
            // Posted so the offset applies after the new text is laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.scrollTo(0, infoScrollY);
                }
            });
        }
        else if (id == 3)
        {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem == null)
            {
                // Nothing to fetch, so the dialog is removed on a later pass of the main loop.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            else if (audioItem.type.isLiveStream() == true)
            {
                // A stream with no URL, or one whose URL matches lastFailedUrl, goes straight to
                // the basic info with no download.
                if (audioItem.url != null && audioItem.url.equals(lastFailedUrl) == false)
                {
                    TrackDownloader downloader = new TrackDownloader(new Audio573386TrackInfoDownloadCallback(this, audioItem));
                    // Kept so the progress dialog's cancel, or onDestroy, can stop it.
                    infoTask = downloader;
                    downloader.execute(new String[] {audioItem.url});
                }
                else
                {
                    // Posted instead of run inline, so it runs after onPrepareDialog returns and
                    // the dialog is shown.
                    mainHandler.post(new Audio573386BasicTrackInfoRunnable(this, audioItem));
                }
            }
            else if (audioItem.isAsset() == true)
            {
                AssetTagTask assetTask = new AssetTagTask(new Audio573386TrackInfoListener(this, audioItem));
                infoTask = assetTask;
                try
                {
                    // A null or empty folder uses the URL alone as the asset path; for example,
                    // folder "music" with URL "a.mp3" opens "music/a.mp3".
                    String folder = playlist != null ? playlist.folder : null;
                    assetTask.execute(getAssets().openFd((folder == null || folder.equals("")) ? audioItem.url : folder + "/" + audioItem.url));
                }
                catch (IOException e)
                {
                    // openFd threw, so the task never started; the lookup is cleared before the
                    // error runnable is posted.
                    endTrackInfoLookup(this);
                    mainHandler.post(new Audio573386TrackInfoErrorRunnable(this));
                }
            }
            else
            {
                // Any track that is neither a live stream nor an asset has its tags read from its
                // URL.
                UrlTagTask urlTask = new UrlTagTask(new Audio573386TrackInfoListener(this, audioItem));
                infoTask = urlTask;
                urlTask.execute(new String[] {audioItem.url});
            }
        }
    }

    /**
     * A row of dialog 2 shows, with its heading and line, only when it has a value.
     */
    private void bindInfoRow(int headingId, int lineId, int textId, String value)
    {
        // For example, the empty infoArtist that showTrackInfo sets hides the artist heading, line
        // and text together.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when the row is hidden, so no old value is left behind in the
        // reused view.
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * A live stream's status, or the track alone when there is none: the title carries the song
     * title, the comment the stream's status and listeners.
     */
    private void showTrackInfo(AudioItem audioItem, TrackInfo info)
    {
        // Dialog 3 is closed and the lookup cleared before the fields change, so a late cancel
        // cannot act on a finished fetch.
        removeDialog(3);
        endTrackInfoLookup(this);
        resetTrackInfoScroll(this);
        infoTitle = audioItem.title;
        infoComment = "";
        // The check compares against TrackInfo.empty() by reference; a null or empty result leaves
        // only the track title and an empty comment.
        if (info != null && info != TrackInfo.empty())
        {
            final String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // For example, the title "Radio" with the song "Song" shows "Radio", a blank line,
                // then "Song".
                infoTitle = audioItem.title + lineSep + lineSep + info.getSongTitle();
            }
            // A non-zero streamStatus selects the online text, zero the offline text; the listener
            // and bitrate lines follow, one per line.
            infoComment =
                getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, info.bitrate);
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The file-name row shows the stream's URL.
        infoFileName = audioItem.url;
        // Dropping the old dialog 2 makes showDialog(2) call onCreateDialog again, which inflates
        // a new view and replaces trackInfoView.
        removeTrackInfoDialog(this);
        // Set before showDialog(2), because onPrepareDialog binds the fields only when this is
        // true.
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Shows the live stream's status that a TrackDownloader got
     * (Audio573386TrackInfoDownloadCallback).
     */
    static void showTrackInfo(Audio573386 audio, AudioItem audioItem, DownloadResult result)
    {
        // A null trackInfo is allowed, since showTrackInfo then shows the track alone.
        audio.showTrackInfo(audioItem, result.trackInfo);
    }

    /**
     * Ends the fetch, so a cancel of the progress dialog no longer cancels it.
     */
    static void endTrackInfoLookup(Audio573386 audio)
    {
        // Both are cleared together, so neither a cancel nor a rotate starts this fetch again.
        audio.infoTask = null;
        audio.pendingTrackItem = null;
    }

    /**
     * Dialog 2 is built again on showDialog(2), and onPrepareDialog binds the fields into it.
     */
    static void removeTrackInfoDialog(Audio573386 audio)
    {
        audio.removeDialog(2);
    }

    /**
     * The new info opens at its top.
     */
    static void resetTrackInfoScroll(Audio573386 audio)
    {
        audio.infoScrollY = 0;
    }

    private void requestPlaylistLoad(long maxAgeInMilliseconds)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expand.
        Intent loadIntent = new Intent(Audio573386_PlaylistManager.ACTION_LOAD, null, this, Audio573386_PlaylistManager.class);
        loadIntent.putExtra(Audio573386_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The age limit lets the manager treat an older saved file as not loaded.
        loadIntent.putExtra(Audio573386_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * The manager expands the blank list it is handed through its static setter from the track
     * arrays, then saves the result to the file requestPlaylistLoad reads.
     */
    private void requestPlaylistExpand()
    {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio573386/playlist_1013396_869645_573386";
        playlistBuilder.ownerClassName = getClass().getName();
        // The blank list is placed in the manager's static slot before startService, so it is
        // already there when the intent is handled.
        Audio573386_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Uses the application context, so the request does not hold on to this activity.
        Intent refreshIntent = new Intent(Audio573386_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio573386_PlaylistManager.class);
        refreshIntent.putExtra(Audio573386_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio573386_track_files);
        refreshIntent.putExtra(Audio573386_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio573386_track_titles);
        refreshIntent.putExtra(Audio573386_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio573386_track_descriptions);
        refreshIntent.putExtra(Audio573386_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio573386_track_types);
        refreshIntent.putExtra(Audio573386_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // After expanding, the manager saves the list to PLAYLIST_FILE, so the next load finds it.
        refreshIntent.putExtra(Audio573386_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(refreshIntent);
        startRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent(Audio573386_PlaylistManager.ACTION_SAVE, null, this, Audio573386_PlaylistManager.class);
        saveIntent.putExtra(Audio573386_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The static slot must hold this list before the save intent starts, because the intent
        // carries only the file name.
        Audio573386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startRefreshSpinner()
    {
        // Without the menu item yet, onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null)
        {
            // The action view is expanded now, so no pending request needs to be remembered.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // No menu yet, so the request waits for onCreateOptionsMenu.
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not start a
        // spinner that is no longer wanted.
        refreshSpinning = false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio573386_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the parent classes come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes from the shared static helper, checked against this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The screen has no music controls to colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.recycler, which onCreate looks up right after
        // super.onCreate.
        setContentView(R.layout.audio_main);
    }
}
