package com.bravetra.faycelsghir;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows one playlist with player controls. Binds to AudioService from onStart to onStop, and talks
 * to AudioCacheService and Audio573378_PlaylistManager through service intents and local
 * broadcasts.
 */
public class Audio573378 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/** The id of the dialog that shows the track information. */
	static final int DIALOG_TRACK_INFO = 2;

	/** The id of the progress dialog shown while the track information is fetched. */
	static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean metadataEnabled = true;

	/** A reference to the parent helper object. */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * The resource id of the app label; -1 until AppInfo supplies it in onCreate.
	 */
	int appLabelId = -1;
	/**
	 * The last text shown as the track title. It is kept across rotations and decides whether a
	 * new title may replace it.
	 */
	private String statusText;

	/** The permission type that was requested - 1=ringtone, 2=notification sound, 3=alarm sound. */
	private int pendingPermissionType = -1;

	/** The item index for the permission that was requested. */
	private int pendingItemIndex = -1;

	/** The type of player in use. */
	private PlayerType playerType = PlayerType.STREAM;

	/** A toast used to show short amounts of text. */
	private Toast toast = null;

	/** The color used for the player controls and for the shuffle and repeat icons that are "on". */
	private int activeColor = 0xdfffffff;

	/** The color used for the shuffle and repeat icons that are "off". */
	private int inactiveColor = 0xdfffffff;

	/** True if we have bound to the AudioService, false if not. */
	private boolean serviceBound = false;
	/**
	 * True only while the activity is being torn down for a configuration change.
	 */
	private boolean retainingInstance;
	/**
	 * True from the bindService call until onStop unbinds, so onStart never binds twice.
	 */
	private boolean serviceStarting = false;

	/** The current playlist. */
	private Playlist playlist;

	/** The audio service. */
	private AudioService audioService;

	/** The audio cache service. */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private PlaylistLoader nowPlayingLoader;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/** A broadcast receiver to monitor status change broadcasts from the AudioService. */
	private AudioServiceReceiver audioServiceReceiver;

	/** A broadcast receiver to monitor ringtone-related broadcasts from the SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Whether the next blink tick shows the current time.
	 */
	private boolean blinkVisible = false;

	/** A handler for the UI thread. */
	private final Handler mainHandler = new Handler();

	/** A seekbar that shows the current playback position and duration. */
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/** A task that syncs the cache status of playlist tracks with the audio cache service. */
	private CacheSyncTask cacheSyncTask;
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra; -1 means none is pending.
	 */
	private int pendingTrackIndex = -1;
	private View trackInfoView;

	/** True if we are currently showing track information, false if not. */
	boolean showingTrackInfo;

	/** A field used to store the scroll position of the track info scrollview. */
	int trackInfoScrollY;

	/** A field used to hold the track info title string persistently between screen rotations. */
	String trackInfoTitle;

	/** A field used to hold the track info album string persistently between screen rotations. */
	String trackInfoAlbum;

	/** A field used to hold the track info artist string persistently between screen rotations. */
	String trackInfoArtist;

	/** A field used to hold the track info year string persistently between screen rotations. */
	String trackInfoYear;

	/** A field used to hold the track info Shoutcast string persistently between screen rotations. */
	String trackInfoShoutcast;

	/** A field used to hold the track info description string persistently between screen rotations. */
	String trackInfoDescription;

	/** A field used to store the item for which we are currently getting metadata. */
	AudioItem pendingTrackItem;

	/** The task that fetches the track metadata. */
	CacheTask metadataLoader;

	/** The live stream whose status page could not be had on the last try. */
	volatile String lastFailedUrl;

	/** A flag showing if the playlist type is expandable. */
	private boolean playlistExpandable;

	/**
	 * Whether the first track should start once the service and playlist are ready.
	 */
	private boolean autoPlayFirst;

	/** The recycler view object. */
	protected RecyclerView recyclerView;

	/** The layout manager for the views. */
	protected LinearLayoutManager layoutManager;

	/** The "Refresh" action MenuItem. It is here so it can be started (or stopped) by various Broadcast receivers. */
	private MenuItem refreshMenuItem;

	/** A flag indicating that the refresh progress indicator should be shown as soon as the refresh menu item becomes ready. */
	private boolean progressRunning;

	/** A flag indicating that the refresh action is needed. */
	private boolean refreshNeeded;

	/** The connection to the audio service. */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// If the current track is paused, start blinking.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already holds this playlist, adopt the service's instance
					// so the activity and the service share one current index and player state. A
					// non-empty service playlist that is different is left playing untouched.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no tracks yet, so it takes this activity's playlist without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
				}

				// The track requested by the "AutoPlayTrack" extra has priority over
				// autoPlayFirst. Both are reset so playback starts at most once per bind.
				if (pendingTrackIndex >= 0)
				{
					playTrack(pendingTrackIndex);
					pendingTrackIndex = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/** The connection to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio573378_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			nowPlayingLoader = null;
		}
	};

	/** Starts a new sync of the tracks' cache status, in place of one that is still running. */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}

		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/** Blinks the current time while playback is paused. */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows or hides the time and flips the flag. The first tick after a
				// pause hides it, because the flag starts false.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates the seekbar and the current time once a second while playing. */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// Position -1 means the service does not know the position yet. The progress
					// is then set to -1, which the ProgressBar clamps to its minimum.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio573378.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Local broadcasts are delivered inside this app only.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573378_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id declared in its own root view.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = findViewById(R.id.prev);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.next);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_shuffle);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_repeat);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an app label id that has not been looked up yet.
		if (appLabelId == -1)
		{
			appLabelId = AppInfo.getDefault(this);
		}

		boolean gettingTrackInfo = false;

		// These keys must match the ones written in onSaveInstanceState, for example
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();

		if (intent != null && savedInstanceState == null)
		{
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Playing the first track automatically is off. Only the "AutoPlayTrack" extra starts
		// playback.
		autoPlayFirst = false;

		// If the playlist manager is still loading or expanding the playlist, its result arrives by broadcast.
		if (!Audio573378_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check if the playlist can be expanded automatically.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573378_track_types, R.array.Audio573378_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load the saved playlist. Unless track info is being shown or fetched, files older than 24 hours are stale.
				long compareTime = (showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(compareTime);
			}
			else
			{
				// Build the playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The name and id set here must match those used in startPlaylistExpansion, so
				// both ways of building the list produce the same playlist.
				builder.path = "Audio573378/playlist_1013396_869645_573378";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio573378_track_files, R.array.Audio573378_track_titles, R.array.Audio573378_track_descriptions, R.array.Audio573378_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else
		{
			// A fresh start works out expandability again; after a rotation the restored flag is
			// kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio573378_track_types, R.array.Audio573378_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio573378_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means the text color of the toolbar theme is used until the palette swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Called before a menu is displayed. Checks the menu items of the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Get the playlist mode menu item.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null)
			{
				// Get the checked menu item.
				menuItem = submenu.findItem((getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				// Set its checked state.
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null)
			{
				// Get the checked menu item.
				int id;

				switch (getRepeatMode())
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				menuItem = submenu.findItem(id);

				// Set its checked state.
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when a menu item is clicked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean result = true;

		switch (id)
		{
			case R.id.repeat_mode_all:
				// Without a playlist, the repeat choice is not handled here and falls through to
				// super.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;
			// Shuffle items leave result false, so the item is also passed to super after the mode
			// is changed.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.refresh:
				savePlaylistPosition();
				startPlaylistExpansion();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
			{
				// Give the user the option to choose an app that can handle "text/plain" and send the text to it.
				String trackInfo = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();

					// The "no track" placeholder is never shared as a track name. For URL items
					// the URI is appended after a space.
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
					{
						trackInfo = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.hasShareableUrl())
					{
						if (trackInfo.length() > 0)
						{
							trackInfo += " ";
						}

						trackInfo += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// There is no active media item but there is a current playlist. Use it for track info.
					trackInfo = buildTrackLabel(playlist.getCurrentItem());
				}

				// If we still don't have anything, use the app label.
				String text = trackInfo.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : trackInfo;
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio573378.this, audioService.getClass());
					startService(intent);
				}

				break;
			default:
				result = false;
				break;
		}

		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Called when the toolbar colors are ready.
	 */
	@Override
	protected void onToolbarSwatchReady(int scrimColor, int selectedColor)
	{
		// -1 means there is no scrim color; the panel then keeps its current background.
		if (scrimColor != -1)
		{
			// Set the background color of the music control panel.
			toolbarColor = scrimColor;
			LinearLayout musicControlPanel = findViewById(R.id.music_controls);

			if (musicControlPanel != null)
			{
				musicControlPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(selectedColor);
	}

	/**
	 * Called when a context menu item is clicked.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id carries the playlist position, set by menu.add(group, position, ...). The
		// group id selects the action, and -1 means the item is not a playlist entry.
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1:
				if (ringtoneEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(1, position);
					}
					else
					{
						saveAudioWithPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(2, position);
					}
					else
					{
						saveAudioWithPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(3, position);
					}
					else
					{
						saveAudioWithPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String message = buildTrackLabel(audioItem);

							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			case 6:
				// Track info.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Play track. Download it first.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Create an Intent for the AudioService and a PendingIntent for the AudioCacheService.
						int requestCode = IdGenerator.nextId();
						Playlist audioPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.bravetra.faycelsghir.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", position);
						intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);

						if (audioPlaylist != null)
						{
							intent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_ID", audioPlaylist.id);
						}

						intent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_MANAGER_PREFIX", Audio573378_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty())
						{
							intent.putExtra("com.bravetra.faycelsghir.extra.TITLE", title);
						}

						// Add an Intent that reloads the playlist.
						Intent loadIntent = Audio573378_PlaylistManager.createLoadIntent(this, "Audio573378_playlist.json");
						// The load intent also gets its own request code, so it cannot collide
						// with the play PendingIntent created below.
						intent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Tell the cache service to download the file and to play it after it is downloaded.
						if (audioCacheService != null)
						{
							audioCacheService.downloadItem(audioItem.url, false, true, pendingIntent);
						}
						else
						{
							Intent newIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							newIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
							newIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
							newIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(newIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download the track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
						}
						else
						{
							Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.example.player.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel download.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause only if this is the current item.
				if (audioService != null)
				{
					// Pause only when this playlist is the service's playlist and the position is
					// its current track, so a long-press in this list never pauses another list's
					// playback.
					boolean pause = playlist != null;

					if (pause)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isActiveList = playlist.matches(servicePlaylist);
						pause = isActiveList && playlist.isCurrentIndex(position);
					}

					if (pause)
					{
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio573378.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop only if this is the current item.
				if (audioService != null)
				{
					// Stop only when this playlist is the service's playlist and the position is
					// its current track.
					boolean stop = playlist != null;

					if (stop)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isActiveList = playlist.matches(servicePlaylist);
						stop = isActiveList && playlist.isCurrentIndex(position);
					}

					if (stop)
					{
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio573378.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Seek to start (0).
				if ((audioService != null) && (playlist != null))
				{
					boolean seek = false;

					// For the current track, both the live position and the stored cache progress
					// are reset. For any other track, only the stored cache progress is reset, and
					// that needs the cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}

						seek = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						seek = true;
					}

					if (seek)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			case 19:
				// Delete item.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.url);
						}
						else
						{
							Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Fills the context menu for the playlist item at the specified position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Group ids added here must match the cases in onContextItemSelected: 6 for info,
				// 1 for ringtone, 2 for notification, 3 for alarm, 4 for share.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when the activity is resumed.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the activity is restarted. Expands or reloads an expandable playlist.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio573378_PlaylistManager.getStatus(this);

			// An expanded list is expanded again, and a saved list is reloaded with a 24-hour
			// limit. Other statuses leave the playlist as it is.
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpansion();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 hours in milliseconds.
				long compareTime = 1000 * 60 * 60 * 24;
				loadPlaylist(compareTime);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Called when the activity is paused. Saves the scroll position.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Remembers that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// This runs between onStop and onDestroy during a configuration change. onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the per-instance state so it can be restored in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// If we were in the middle of getting track info, remember that.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view. It is only saved while the info dialog
		// is showing, and onCreate defaults it to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Store the track info data so it can be restored if it is visible.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Performs all activity clean up and destroys the activity.
	 */
	@Override
	protected void onDestroy()
	{
		stopBlinking();

		// The metadata task is cancelled so its callback cannot show a dialog on a destroyed
		// activity.
		if (metadataLoader != null)
		{
			// Cancel a running metadata task so its callback does not fire after the activity is destroyed.
			metadataLoader.cancel(true);
			metadataLoader = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Binds to the AudioService and registers the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Update the player type to use.
		playerType = PodcastPreferences.getPlayerType(Audio573378.this);

		// serviceStarting keeps a second bindService from being issued while the first connection
		// is still pending. Both flags are reset in onStop, also for a bind still pending.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			// Connect to the service.
			Intent intent = new Intent("com.bravetra.faycelsghir.audio.action.START", null, Audio573378.this, AudioService.class);
			intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered and nulled in onStop. They
		// are local broadcasts, so only senders inside this app reach them.
		if (audioServiceReceiver == null)
		{
			// Set up the receiver to receive status change broadcasts.
			IntentFilter statusIntentFilter = new IntentFilter("com.bravetra.faycelsghir.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.bravetra.faycelsghir.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Set up the ringtone receiver to receive ringtone set-related broadcasts.
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.bravetra.faycelsghir.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Set up the receiver to receive broadcasts from Audio573378_PlaylistManager.
			IntentFilter playlistIntentFilter = new IntentFilter("com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.example.audioapp.Audio573378.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			// The cache service reports each change of a track's offline state.
			IntentFilter cacheIntentFilter = new IntentFilter("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.example.player.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Called when the activity is stopped. Saves the playlist, unbinds from the service and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio573378_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound || serviceStarting)
		{
			// Detach our existing connection to the player service.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again. A null
		// trackTitleView also lets refreshPlaybackUi restore the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Called when a playlist item is clicked. Plays the track.
	 */
	@Override
	public final void onItemClick(int pos)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (pos < 0)
		{
			return;
		}

		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** Returns the activity type for analytics. */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/** Returns the activity title for analytics. */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio573378_activity_title);
	}

	/** Returns the value of a flag indicating whether an activity has a detail view or not. */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	/** Returns a flag indicating if the activity can handle custom colors. */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/** Returns the names of the parent activity classes. */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/** A broadcast receiver to monitor status change broadcasts from the SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/** Called when a broadcast is received. */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.bravetra.faycelsghir.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** A broadcast receiver to monitor broadcasts from the Audio573378_PlaylistManager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/** Called when a broadcast is received. */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistLoaded = "com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

			if (playlistLoaded)
			{
				// sameItem must be worked out before playlist is replaced below, because it
				// compares the service list with the playlist shown until now. It is true when the
				// service holds no playlist or the same one, and it is only ever true while
				// audioService is non-null, which the setPlaylist call further down depends on.
				boolean sameItem = false;

				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();

					if (audioServicePlaylist != null)
					{
						sameItem = audioServicePlaylist.matches(playlist);
					}
					else
					{
						sameItem = true;
					}
				}

				// Reapply the current modes in case they were changed by the user.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				// Get the loaded playlist.
				Playlist savedPlaylist = Audio573378_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconcile with the active playlist.
					reconcilePlaylist(playlist);

					// Refresh all playlist views.
					refreshList();
					updateModeIcons();

					savePlaylist();

					if (sameItem)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}

					refreshPlaybackUi();

					// If the current track is paused, start blinking.
					if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpansion();
			}
			else if ("com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// sameItem must be worked out before playlist is replaced below, because it
				// compares the service list with the playlist shown until now. It is only ever
				// true while audioService is non-null.
				boolean sameItem = false;

				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();

					if (audioServicePlaylist != null)
					{
						sameItem = audioServicePlaylist.matches(playlist);
					}
					else
					{
						sameItem = true;
					}
				}

				// Reapply the current modes in case they were changed by the user.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				// Get the expanded playlist.
				Playlist savedPlaylist = Audio573378_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconcile with the active playlist.
					reconcilePlaylist(playlist);

					// Refresh all playlist views.
					refreshList();
					updateModeIcons();

					if (sameItem)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.example.audioapp.Audio573378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.audioapp.Audio573378.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status;
				String statusName = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, otherwise Enum.valueOf
					// throws. Only an expansion error stops the refresh spinner.
					status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * A track's offline state changed, or the offline index was read (then the cache sync runs
		 * on it), so the rows are redrawn.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.example.player.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				startCacheSync();
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** A broadcast receiver to monitor status change broadcasts from the AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so the controls only ever reflect
			// this activity's playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.bravetra.faycelsghir.broadcast.STATE_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.bravetra.faycelsghir.extra.STATE");
				intent.getIntExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);

				// The STATE extra must be present and must name a PlayerState constant.
				// Enum.valueOf throws for a null or unknown name.
				switch (AudioService.PlayerState.valueOf(status))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseVisibility(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();

						// The title is cleared unless it already shows the "no track" text. A null
						// status text leaves the title as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int newPosition = intent.getIntExtra("com.bravetra.faycelsghir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(formatTime(newPosition));
				}
			}
			else if ("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newTitle = intent.getStringExtra("com.bravetra.faycelsghir.extra.NOW_PLAYING_TEXT");

				if ((newTitle == null) || (newTitle.length() == 0))
				{
					newTitle = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					newTitle = "";
				}

				setTrackTitle(newTitle);
			}
			else if ("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.bravetra.faycelsghir.broadcast.ERROR".equals(action))
			{
				// Display an error.
				String errorMessage = intent.getStringExtra("com.bravetra.faycelsghir.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Called when a Button is clicked.
	 */
	@Override
	public void onClick(View clickedView)
	{
		if (clickedView != null)
		{
			int id = clickedView.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio573378.this, audioService.getClass());
					intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio573378.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				// Stop.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio573378.this, audioService.getClass());
					startService(intent);
				}
			}
			else
			{
				if (id == R.id.prev)
				{
					// Previous.
					if (isPlayingThisPlaylist())
					{
						// Only while this playlist is the service's list do prev and next control
						// playback. Otherwise they just move the local selection and redraw the
						// list.
						Intent intent = new Intent(audioService.getPrevAction(), null, Audio573378.this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio573378.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.next)
				{
					// Next.
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, Audio573378.this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio573378.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.indicator_shuffle)
				{
					// Shuffle indicator. Toggle shuffle mode.
					if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				else if (id == R.id.indicator_repeat)
				{
					// Repeat indicator. Pick the next repeat mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();

					// Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Plays the track at the specified index of the current playlist.
	 *
	 * @param index the track index
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The current index is set first, so the adapter and the service both see the chosen
			// track.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;

		if ((trackItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio573378.this, audioService.getClass());
			intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes refreshPlaybackUi rewrite the title for the new
			// track.
			trackTitleView = null;

			// Bind to the service if it is not bound yet; otherwise refresh the player controls.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Returns the app SharedPreferences.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.bravetra.faycelsghir.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Fills the track info fields from the specified track item and its fetched metadata. */
	private void fillTrackInfo(AudioItem trackItem, TrackInfo trackInfo)
	{
		String shoutcast;

		// TrackInfo.empty() is compared by reference; it marks "no metadata" the same way null
		// does.
		if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
		{
			String nl = System.getProperty("line.separator");
			// With a summary, the title and the summary are separated by a blank line. For
			// example, title "T" and summary "S" give "T", an empty line, then "S".
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? trackItem.title + nl + nl + trackInfo.getSongTitle() : trackItem.title;
			shoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			// Metadata is not available.
			trackInfoTitle = trackItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so those sections of the dialog stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/** Posts a runnable to the UI thread that shows the metadata dialog for the specified track item. */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo)
	{
		metadataLoader = null;
		// Clearing these before the post means onSaveInstanceState no longer records a fetch in
		// progress, so a rotation will not start the same fetch again.
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// First, remove the in-process dialog.
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(trackItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isUrlChanged(trackItem.url);
				}
			});
		}
	}

	/** Shows the status a TrackDownloader got for a live stream; without one, the item's own info. */
	void showTrackInfo(AudioItem trackItem, DownloadResult result)
	{
		showTrackInfo(trackItem, result.trackInfo);
	}

	/** Ends the lookup, as showTrackInfo does, so a cancel of the progress dialog no longer cancels it. */
	void endTrackInfoLookup()
	{
		metadataLoader = null;
		pendingTrackItem = null;
	}

	/** Dialog 2 is built again on showDialog, and onPrepareDialog fills it from the fields. */
	void removeTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** The new info opens at its top. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/** Returns true if the specified uri is not the stream whose status page last failed. */
	private boolean isUrlChanged(String uri)
	{
		// A null URI never counts as new; while lastFailedUrl is null, every non-null URI does.
		return uri != null && !uri.equals(lastFailedUrl);
	}

	/**
	 * Returns the "listening to" text for the specified item. Includes the artist, album and year if any of them are available.
	 *
	 * @return the track label
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				trackLabel = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = false;
				boolean showAlbum = false;
				boolean showYear = false;

				if ((artist != null) && (artist.length() > 0))
				{
					showArtist = true;
				}

				if ((album != null) && (album.length() > 0))
				{
					showAlbum = true;
				}

				if ((year != null) && (year.length() > 0))
				{
					showYear = true;
				}

				// The extras are joined in parentheses, skipping empty ones. For example, title
				// "T", artist "A", no album and year "Y" give "T (A, Y)". A URL item then gets a
				// space and its URI.
				if (showArtist || showAlbum || showYear)
				{
					trackLabel += " (";

					if (showArtist)
					{
						trackLabel += artist;

						if (showAlbum)
						{
							trackLabel += ", " + album;
						}

						if (showYear)
						{
							trackLabel += ", " + year;
						}
					}
					else if (showAlbum)
					{
						trackLabel += album;

						if (showYear)
						{
							trackLabel += ", " + year;
						}
					}
					else if (showYear)
					{
						trackLabel += year;
					}

					trackLabel += ")";
				}

				if (item.hasShareableUrl())
				{
					if (trackLabel.length() > 0)
					{
						trackLabel += " ";
					}

					trackLabel += item.url;
				}
			}
			else
			{
				// Use the URI if no title is available.
				String uri = item.url;

				if ((uri != null) && (uri.length() > 0))
				{
					trackLabel = item.url;
				}
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Saves the audio item at the specified index as a ringtone, notification or alarm sound once the storage permission is granted.
	 */
	private void saveAudioWithPermission(int permissionType, int itemIndex)
	{
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface di, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The permission type (1, 2 or 3) is used as the request code.
								// onRequestPermissionsResult maps it back to the ringtone,
								// notification or alarm type.
								ActivityCompat.requestPermissions(Audio573378.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
								return;
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}

			// The pending type and index are kept, not cleared, because the permission result
			// arrives later in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
			return;
		}

		// Permission types 1, 2 and 3 become the ringtone, notification and alarm types. Only these
		// values are accepted by getRingtoneTypeName.
		switch (permissionType)
		{
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/** Asks the user to allow this app to modify system settings. */
	private void requestWriteSettingsPermission(int permissionType, int itemIndex)
	{
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface di, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.bravetra.faycelsghir"));
						// Request code 50 is matched in onActivityResult, which retries the save
						// with the pending type and index kept here.
						startActivityForResult(intent, 50);
						return;
					}
					default:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface di)
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/** Shows a dialog explaining why a permission is needed. */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/** Starts the SetRingtoneService for the audio item at the specified index. */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		// Without mounted external storage, nothing is saved.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;

				if (playlist.isValidIndex(itemIndex))
				{
					audioItem = playlist.getItem(itemIndex);
				}
				else
				{
					audioItem = null;
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// The phone ringtone needs a telephony device. Notification and alarm sounds do
					// not.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/** Returns the display name of the specified ringtone type. */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					// Only the three RingtoneManager types are valid here. Permission type 3 has to
					// be mapped to TYPE_ALARM before it reaches this method.
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	/** Starts loading the saved playlist. */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.example.audioapp.Audio573378.PlaylistManager.action.LOAD", null, this, Audio573378_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio573378_playlist.json");
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Starts a playlist expansion operation. */
	private void startPlaylistExpansion()
	{
		Intent intent = new Intent("com.example.audioapp.Audio573378.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573378_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio573378/playlist_1013396_869645_573378";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager gets a track-less playlist with the same name and id as in onCreate, and
		// fills it from the resource arrays passed below.
		Audio573378_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573378_track_files);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573378_track_titles);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573378_track_descriptions);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573378_track_types);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio573378_playlist.json");
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/** Saves the playlist to internal storage. */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.audioapp.Audio573378.PlaylistManager.action.SAVE", null, this, Audio573378_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio573378_playlist.json");
		// The intent carries only the file name. The playlist itself is handed over through the
		// manager's static current playlist, so it must be set before the service starts.
		Audio573378_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Refreshes the playlist shown by the recycler view and starts a pending track. */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once. Later calls only swap its playlist, so the adapter and
			// its listeners stay the same.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573378));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		if (audioCacheService != null)
		{
			startCacheSync();
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// Restores the scroll position saved by savePlaylistPosition in this activity's
			// private preference file.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (pendingTrackIndex >= 0)
			{
				boolean isActiveList = playlist.matches(audioService.getPlaylist());

				// The && binds tighter than ||. The track is played when the service is stopped,
				// or when it is paused on a different playlist. A paused track of this same
				// playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isActiveList)
				{
					playTrack(pendingTrackIndex);
				}

				// The pending index is used up even when nothing was played, so it can never start
				// playback later.
				pendingTrackIndex = -1;
			}
			else
			{
				// Without a pending track, the method only goes on when the first track should be
				// played automatically.
				if (!autoPlayFirst)
				{
					return;
				}

				boolean isActiveList = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isActiveList)
				{
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/** Matches the loaded playlist with the playlist of the audio service and hands it to the service. */
	private void reconcilePlaylist(Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.ensureLoaded();

				if (!serviceList.isIdentical(playlist))
				{
					if (!serviceList.matches(loadedPlaylist))
					{
						return;
					}

					// Find the service's current item in the loaded list: first trust its stored
					// index, then look the item up by identity, then by URI. An index is applied
					// only if it is valid in the loaded list.
					int serviceCurrentIndex = serviceList.getCurrentIndex();

					if ((serviceCurrentIndex == -1) || !AudioItem.areSame(serviceList.getItem(serviceCurrentIndex), audioService.getCurrentItem()))
					{
						// Find the active item by itself or by its URI.
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							serviceCurrentIndex = loadedPlaylist.indexOf(currentItem);

							if (serviceCurrentIndex == -1)
							{
								serviceCurrentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							serviceCurrentIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(serviceCurrentIndex))
					{
						loadedPlaylist.setCurrentIndex(serviceCurrentIndex);
					}
				}

				// Copy the state to the loaded playlist.
				loadedPlaylist.playerState = audioService.getState();
			}

			// Unless the early return above was taken, the service always ends up holding the
			// loaded playlist, even when it had none before.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startOffset = 0;
		}
	}

	/** Retrieves and returns the REPEAT_MODE user preference. */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getAppPreferences();
		Playlist.RepeatMode repeatMode;

		if (preferences != null)
		{
			// Enum.valueOf throws if the stored name is not a RepeatMode constant. Because
			// getString has a default, the fallbacks below only apply when the preferences are
			// null.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}

			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/** Retrieves and returns the PLAYLIST_MODE user preference. */
	private Playlist.PlaylistMode getShuffleMode()
	{
		SharedPreferences preferences = getAppPreferences();
		Playlist.PlaylistMode playlistMode;

		if (preferences != null)
		{
			// Enum.valueOf throws if the stored name is not a PlaylistMode constant. Because
			// getString has a default, the fallbacks below only apply when the preferences are
			// null.
			playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		else
		{
			playlistMode = null;
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/** Saves the current playlist scroll position, player state and current track to the preferences. */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible or
			// the list is empty; 0 is stored instead.
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					if (playlist != null)
					{
						// Requires playlist.playerState to be non-null. "listIndex" is read back
						// by refreshList.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/** Returns true if the active playlist is also the visible playlist. */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/** Returns true if we are allowed to modify system settings. */
	private boolean canWriteSettings()
	{
		// Before API 23, WRITE_SETTINGS is granted at install time, so it is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/** Returns true if the device is a phone. */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so the ringtone option is still offered.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Shows the refresh action item as a spinning progress wheel, or remembers to do so once it is ready. */
	private void showRefreshAction()
	{
		// If the menu item does not exist yet, progressRunning records the request and
		// onCreateOptionsMenu applies it once the menu exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			progressRunning = true;
		}
	}

	/** Hides the spinning progress wheel of the refresh action item. */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressRunning = false;
	}

	/** Updates the seekbar, times, title and play/pause buttons from the state of the audio service. */
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is only rewritten from the service when no title view is cached
					// yet, or when nothing or the "no track" text is showing. This keeps an error
					// message from being overwritten. playTrack and onStop clear trackTitleView to
					// force a rewrite.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String currentTime;

					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						// The updater reschedules itself once a second only while playing. Each
						// refresh during playback starts it again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only when this playlist is the active
						// one. Otherwise just the time text follows the thumb.
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Resets the seekbar and the current time. */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/** Shows the pause button while this playlist is playing, the play button otherwise. */
	private void updatePlayPauseVisibility(boolean playing)
	{
		// The pause button is shown only when playing and this playlist is active. Exactly one of
		// the two buttons is visible at a time.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			pauseButton.setVisibility(View.GONE);
		}
	}

	/** Applies the specified color to the player controls. -1 uses the text color of the toolbar theme. */
	private void applyToolbarColors(int color)
	{
		// When the theme has no toolbar theme, activeColor keeps its previous value, which starts
		// as 0xdfffffff.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			// The shuffle and repeat indicators use the theme's secondary text color, derived from
			// activeColor, when they are "off".
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, theme), activeColor);
		}

		ImageView playView = findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView currentView = findViewById(R.id.time_current);

		if (currentView != null)
		{
			currentView.setTextColor(activeColor);
		}

		ImageView prevView = findViewById(R.id.prev);

		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = findViewById(R.id.next);

		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = findViewById(R.id.time_total);

		if (totalView != null)
		{
			totalView.setTextColor(activeColor);
		}
	}

	/** Sets the icon and color of the shuffle indicator. */
	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			int color;

			switch (mode)
			{
				// SHUFFLE keeps the current drawable and only changes its color.
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Sets the shuffle mode of the playlists, saves it and shows the message, if any. */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// The service list is shuffled only when its order differs from the local one, or when
			// there is no local one. A list shared with the service is therefore not shuffled a
			// second time.
			if ((mode == Playlist.PlaylistMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences preferences = getAppPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				// Written under the same key that getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/** Sets the icon and color of the repeat mode indicator. */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Sets the repeat mode of the service and the playlist, saves it and shows the message, if any. */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				// Written under the same key that getRepeatMode reads. commit writes
				// synchronously.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/** Updates the shuffle and repeat indicators from the preferences. */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/** Shows a short toast with the specified text. */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				// One Toast is reused so quick repeated taps replace its text instead of queueing
				// toasts.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Sets current time text. */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/** Sets total time text. */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/** Sets the track title text. */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/** Starts blinking the current time. */
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/** Stops the blinker and shows the current time. */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Returns true if the cached file at the specified path exists. */
	private boolean isCachedFileAvailable(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(path).exists();
	}

	/** Formats the specified time in milliseconds. */
	private static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	/**
	 * Called when the user is attempting to leave the app.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Returns an event name for analytics.
	 *
	 * @return the event name
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Callback for the result from requesting permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// ringtone permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				// notification sound permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				// alarm permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every request code, including those passed to super,
		// so a later result can never reuse a stale item index.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Called when an activity started for a result returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// The user is back from the write-settings screen. If the permission is still missing, the
		// pending request is dropped. Otherwise the save is retried, and it may still ask for
		// storage permission.
		if (requestCode == 50)
		{
			// Returned from the write settings screen.
			if (canWriteSettings())
			{
				// If we have a valid type and valid index then set the audio.
				if ((pendingPermissionType != -1) && (pendingItemIndex != -1))
				{
					saveAudioWithPermission(pendingPermissionType, pendingItemIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the options menu needs to be created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressRunning)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** Creates the track info dialog and the progress dialog shown while the track info is fetched. */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;

		switch (dialogId)
		{
			// Show a dialog with the fetched metadata.
			case DIALOG_TRACK_INFO:
			{
				// Use the custom layout to show the metadata.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						// Both the button and cancel paths clear the flag, so a rotation will not
						// show the dialog again.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						if (metadataLoader != null)
						{
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingTrackItem = null;
							// The loader is cancelled, and the dialog is removed rather than kept,
							// so the next request creates a fresh progress dialog.
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;
			default:
				break;
		}

		// If the dialog is null then let the parent handle it.
		if (dialog == null)
		{
			dialog = super.onCreateDialog(dialogId);
		}

		return dialog;
	}

	/**
	 * Prepares a dialog before it is shown.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId)
		{
			case DIALOG_GET_TRACK_INFO:
			{
				// The track to inspect is passed through pendingTrackItem, which must be set
				// before showDialog is called. Every branch below either starts a loader or ends
				// in showTrackInfo or removeDialog, so the progress dialog is always taken down.
				final AudioItem trackItem = pendingTrackItem;

				if (trackItem != null)
				{
					if (trackItem.type.isLiveStream())
					{
						// A live stream whose URI equals lastFailedUrl is not fetched again; an
						// empty info dialog is shown instead.
						if (isUrlChanged(trackItem.url))
						{
							// Remember the item for which we're grabbing metadata.
							pendingTrackItem = trackItem;

							// Load the data on another thread.
							TrackDownloader loader = new TrackDownloader(new TrackInfoDownloadCallback(this, trackItem));

							// Remember this loader so we can cancel it if needed.
							metadataLoader = loader;
							loader.execute(trackItem.url);
							return;
						}

						mainHandler.post(new ShowBasicTrackInfoRunnable(this, trackItem));
						return;
					}

					// Save the trackItem so screen rotations do not lose it.
					pendingTrackItem = trackItem;

					InfoListener listener = new Audio573378TrackInfoListener(this, trackItem);

					if (trackItem.isAsset())
					{
						AssetTagTask assetTask = new AssetTagTask(listener);
						metadataLoader = assetTask;

						try
						{
							String uri = trackItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder joined to the item URI. For
							// example, folder "music" and URI "a.mp3" give "music/a.mp3". An empty
							// or null folder uses the URI alone.
							String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(getAssets().openFd(path));
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							metadataLoader = null;
							pendingTrackItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new ShowBasicTrackInfoRunnable(this, trackItem));
							}

							return;
						}
					}

					UrlTagTask remoteTask = new UrlTagTask(listener);
					metadataLoader = remoteTask;
					remoteTask.execute(trackItem.url);
					return;
				}

				// No item to get the info for; the dialog is dismissed and the user told so.
				if (mainHandler != null)
				{
					mainHandler.post(new Audio573378TrackInfoErrorRunnable(this));
				}

				break;
			}
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Set the scroll position after the text has been set.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out. It is restored only when a description is shown.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
			default:
				break;
		}
	}

	/** A task that syncs the cache status of the playlist tracks with the audio cache service. */
	final class CacheSyncTask extends AsyncTask
	{
		Audio573378 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				boolean storageReady = NetworkUtils.isCacheAvailable();
				boolean networkReady = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isActiveList = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when this list is not active, so no item counts
					// as current.
					AudioItem currentItem = isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);

							if (activity.audioCacheService.isItemReady(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);

								if (cacheItem.cached)
								{
									// A downloaded item whose file is missing, or whose storage is
									// not ready, is marked as not downloaded.
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.filePath)))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued downloads resume only with a network, and only for remote
								// tracks that are not live streams.
								if (networkReady && (status == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.url);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isActiveList || !isCurrentItem))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The active current track gets STREAMING, PLAYING or PAUSED from the
							// service. When the service is stopped, its status is left unchanged.
							if (isActiveList && isCurrentItem)
							{
								AudioCacheService service;
								CacheItem.CacheState playStatus;

								if (activity.audioService.isPlaying())
								{
									service = activity.audioCacheService;
									playStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}

									service = activity.audioCacheService;
									playStatus = CacheItem.CacheState.PAUSED;
								}

								service.setItemStatus(uri, playStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.url;

							if (activity.audioCacheService.isItemReady(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);

								if (cacheItem.cached)
								{
									if (storageReady && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										continue;
									}

									activity.audioCacheService.setItemDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (storageReady && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// The list is redrawn only when some status changed and the task was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
