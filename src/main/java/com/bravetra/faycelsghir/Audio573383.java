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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The screen of playlist 573383: its tracks, loaded through Audio573383_PlaylistManager (built
 * again from its arrays and their podcast feed when the saved file is missing or stale, and on
 * refresh), played through AudioService on a tap, with each track's info from its row's menu.
 */
public class Audio573383 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final String PLAYLIST_FILE = "Audio573383_playlist.json";

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private RecyclerView recyclerView;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingTrackItem; // while getting track info
	CacheTask infoTask; // current task getting track info
	volatile String lastFailedUrl; // the live stream whose status page could not be had

	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;
	private final Handler mainHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573383_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio573383);
		// This screen handles no cache actions, so its rows offer none.
		adapter.cacheActions = false;
		recyclerView.setAdapter(adapter);

		// A load or expand still running reports to this screen's receiver when it ends.
		if (!Audio573383_PlaylistManager.isLoadingOrExpanding(this))
		{
			requestPlaylistLoad(24 * 60 * 60 * 1000); // max age in millisecs: one day
		}
		else if (Audio573383_PlaylistManager.isExpanding(this))
		{
			startRefreshSpinner();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (!serviceBound)
		{
			Intent playerIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
			serviceBound = bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(Audio573383_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Audio573383_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio573383_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(Audio573383_PlaylistManager.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The shown list, with its current track, is written back unless a save is already running.
		if (playlist != null && !Audio573383_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true); // true = allow interrupt if running
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio573383_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_refresh_menu, menu);

		// A spinner requested before the menu existed is started here.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (refreshSpinning)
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
			requestPlaylistExpand();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index >= 0)
		{
			playTrackAt(index);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The item's id is the playlist index and its group id the action, as
		// onContextItemSelected reads them.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() != -1 && item.getGroupId() == 6 && playlist != null) // track info
		{
			AudioItem audioItem = playlist.getItem(item.getItemId());
			if (audioItem != null)
			{
				pendingTrackItem = audioItem;
				showDialog(3);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // show track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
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
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a fetch is running.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // show track info
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					// Each empty field hides its line, heading and text together.
					showTrackInfoField(R.id.artist_line, R.id.artist_heading, R.id.artist_text, trackInfoArtist);
					showTrackInfoField(R.id.album_line, R.id.album_heading, R.id.album_text, trackInfoAlbum);
					showTrackInfoField(R.id.year_line, R.id.year_heading, R.id.year_text, trackInfoYear);
					showTrackInfoField(R.id.shoutcast_line, R.id.shoutcast_heading, R.id.shoutcast_text, trackInfoShoutcast);
					showTrackInfoField(R.id.description_line, R.id.description_heading, R.id.description_text, trackInfoDescription);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// Posted so the offset applies after the new text is laid out.
					scrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
				break;
			}

			case 3: // getting track info
			{
				// Starts the fetch for the pending item, picking the loader by item kind.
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
				else if (audioItem.type.isLiveStream())
				{
					// A live stream whose status page could not be had is not asked again; it is
					// shown at once with its own info.
					if (audioItem.url != null && !audioItem.url.equals(lastFailedUrl))
					{
						TrackDownloader downloader = new TrackDownloader(new Audio573383TrackInfoDownloadCallback(this, audioItem));
						infoTask = downloader;
						downloader.execute(audioItem.url);
					}
					else
					{
						mainHandler.post(new Audio573383BasicTrackInfoRunnable(this, audioItem));
					}
				}
				else
				{
					InfoListener listener = new Audio573383TrackInfoListener(this, audioItem);
					if (audioItem.isAsset())
					{
						// Example: folder "Audio573383" and file "tone.wav" give "Audio573383/tone.wav".
						final String assetName = (playlist.folder == null || playlist.folder.equals("")) ? audioItem.url : playlist.folder + "/" + audioItem.url;
						AssetTagTask assetTask = new AssetTagTask(listener);
						infoTask = assetTask;
						try
						{
							assetTask.execute(getAssets().openFd(assetName));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// The dialog is removed and a toast tells the info could not be got,
							// after onPrepareDialog returns.
							infoTask = null;
							pendingTrackItem = null;
							mainHandler.post(new Audio573383TrackInfoErrorRunnable(this));
						}
					}
					else
					{
						UrlTagTask fetchTask = new UrlTagTask(listener);
						infoTask = fetchTask;
						fetchTask.execute(audioItem.url);
					}
				}
				break;
			}
		}
	}

	private void showTrackInfoField(int lineId, int headingId, int textId, String value)
	{
		final int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackInfo info)
	{
		// The task and pending item are cleared on the calling thread; the dialog work is posted
		// to the main thread's handler.
		infoTask = null;
		pendingTrackItem = null;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);

				String infoText;
				// TrackInfo.empty() is compared by identity, so only that instance counts as no info.
				if (info == null || info == TrackInfo.empty())
				{
					trackInfoTitle = audioItem.title;
					infoText = "";
				}
				else
				{
					final String lineSep = System.getProperty("line.separator");
					trackInfoTitle = (info.getSongTitle().length() > 0) ? audioItem.title + lineSep + lineSep + info.getSongTitle() : audioItem.title;
					// A status of 0 reads as offline; any other value reads as online.
					infoText =
						getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
						getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
						getString(R.string.metadata_bitrate, info.bitrate)
					;
				}

				trackInfoShoutcast = infoText;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * Shows the live stream's status that a TrackDownloader got (Audio573383TrackInfoDownloadCallback).
	 */
	static void showTrackInfo(Audio573383 audio, AudioItem audioItem, DownloadResult result)
	{
		audio.showTrackInfo(audioItem, result.trackInfo);
	}

	/**
	 * Ends the fetch, as showTrackInfo does, so a cancel of the progress dialog no longer cancels it.
	 */
	static void endTrackInfoLookup(Audio573383 audio)
	{
		audio.infoTask = null;
		audio.pendingTrackItem = null;
	}

	/**
	 * Dialog 2 is built again on showDialog(2), and onPrepareDialog binds the fields into it.
	 */
	static void removeTrackInfoDialog(Audio573383 audio)
	{
		audio.removeDialog(2);
	}

	/**
	 * The new info opens at its top.
	 */
	static void resetTrackInfoScroll(Audio573383 audio)
	{
		audio.trackInfoScrollY = 0;
	}

	private void requestPlaylistLoad(long maxAgeInMilliseconds)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
		// expand.
		final Intent loadIntent = new Intent(Audio573383_PlaylistManager.ACTION_LOAD, null, this, Audio573383_PlaylistManager.class);
		loadIntent.putExtra(Audio573383_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		loadIntent.putExtra(Audio573383_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeInMilliseconds);
		startService(loadIntent);
	}

	private void requestPlaylistExpand()
	{
		final Intent refreshIntent = new Intent(Audio573383_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio573383_PlaylistManager.class);

		// The blank list gives the manager the id for the list it builds from the resource arrays.
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio573383/playlist_1013396_869645_573383";
		Audio573383_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

		refreshIntent.putExtra(Audio573383_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio573383_track_files);
		refreshIntent.putExtra(Audio573383_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio573383_track_titles);
		refreshIntent.putExtra(Audio573383_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio573383_track_descriptions);
		refreshIntent.putExtra(Audio573383_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio573383_track_types);
		// The manager saves the expanded list to the file that requestPlaylistLoad reads.
		refreshIntent.putExtra(Audio573383_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		refreshIntent.putExtra(Audio573383_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(refreshIntent);

		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshSpinner();
	}

	private void savePlaylist()
	{
		final Intent saveIntent = new Intent(Audio573383_PlaylistManager.ACTION_SAVE, null, this, Audio573383_PlaylistManager.class);
		saveIntent.putExtra(Audio573383_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// The manager takes the list through this static hand-over, not through the intent.
		Audio573383_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startRefreshSpinner()
	{
		// Without the menu item yet, refreshSpinning records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	// shows the list; a player holding another instance of it takes this one, keeping its track
	private void showPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist != audioService.getPlaylist())
		{
			final int trackIndex = playlist.indexOf(audioService.getCurrentItem());
			if (playlist.isValidIndex(trackIndex))
			{
				playlist.setCurrentIndex(trackIndex);
			}
			playlist.playerState = audioService.getState();
			audioService.setPlaylist(playlist);
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
	}

	private void playTrackAt(int index)
	{
		if (playlist != null && playlist.isValidIndex(index) && audioService != null)
		{
			// The index is set on the list before the service is handed it, so the service starts
			// from the same track.
			playlist.setCurrentIndex(index);
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
			startService(playIntent);
		}
	}

	/**
	 * Redraws the rows when the player's state changes, so the current track shows it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Receives the playlist manager's results and shows the loaded or expanded playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Audio573383_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				showPlaylist(Audio573383_PlaylistManager.getSharedPlaylist());
			}
			else if (Audio573383_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// There is no usable saved file, so the list is built from the resource arrays.
				requestPlaylistExpand();
			}
			else if (Audio573383_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				showPlaylist(Audio573383_PlaylistManager.getSharedPlaylist());
				stopRefreshSpinner();
			}
			else if (Audio573383_PlaylistManager.BROADCAST_ERROR.equals(action))
			{
				// Only an expand failure stops the spinner, since only requestPlaylistExpand starts it.
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio573383_PlaylistManager.EXTRA_STATUS)))
				{
					stopRefreshSpinner();
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			showPlaylist(playlist);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioService = null;
		}
	};
}
