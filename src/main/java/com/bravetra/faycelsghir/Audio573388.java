/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or, when those arrays call for expansion, asks
 * Audio573388_PlaylistManager to load a saved JSON copy. The manager answers with a local
 * broadcast, and PlaylistManagerReceiver then swaps in the new list, hands it to the service and
 * refreshes the adapter. onStart binds both services and registers four local receivers, and
 * onStop undoes all of that after saving the playlist. The player controls follow service
 * broadcasts and a one-second position poller, but only while the service plays the same playlist
 * this screen shows. Row context menus share a track, set it as a ringtone, notification or alarm
 * sound through a two-step permission chain, show track info through dialogs 2 and 3, and manage
 * cached copies.
 */
package com.bravetra.faycelsghir;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

import com.bravetra.faycelsghir.Playlist.AdvanceReason;
import com.bravetra.faycelsghir.Playlist.ExpandMode;
import com.bravetra.faycelsghir.Playlist.PlaylistMode;
import com.bravetra.faycelsghir.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio573388 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean featureEnabled = true;

	/**
	 * Static, so one helper serves every instance of this screen. isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Both start with the same value and are replaced by applyThemeColors, which onCreate and
	 * onToolbarSwatchReady call. The accent color goes on the play, pause, prev and next buttons
	 * and on the time and title texts. The tint color goes on the shuffle and repeat indicators
	 * while those modes are off.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * Set only by onToolbarSwatchReady, and only when it is given a value other than -1. It
	 * becomes the background of the music controls row.
	 */
	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These flags gate which context menu entries onCreateItemContextMenu adds and which
	 * selections onContextItemSelected acts on. showShareAction decides whether the toolbar share
	 * item is pinned with an icon or removed.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * -1 means unset. onCreate fills it from AppInfo.getDefault, and the share paths use it to
	 * build fallback text from the app label when no track text is available.
	 */
	int appLabelId = -1;

	/**
	 * needRefresh decides whether the refresh menu item is kept. refreshMenuItem is captured in
	 * onCreateOptionsMenu. refreshSpinning records a spinner request that came before the menu
	 * item existed, so onCreateOptionsMenu can start the spinner later. Both flags are saved
	 * across recreation.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;

	/**
	 * Mirrors the last text given to setTrackTitle and is saved across recreation. Several paths
	 * compare it with R.string.no_track to tell whether the title already shows the "no track"
	 * state.
	 */
	private String statusText;

	/**
	 * These carry the pending sound type (1 ringtone, 2 notification, 3 alarm) and the track index
	 * across the write-settings screen and the storage permission prompt. -1 means nothing is
	 * pending. Every outcome of the chain resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Each receiver is null while unregistered. onStart creates and registers it only when null,
	 * and onStop unregisters it and nulls it again, so a second onStart does not register a
	 * receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The view inflated for dialog 2. onPrepareDialog fills it from the trackInfo fields below,
	 * and onSaveInstanceState saves those fields so a recreated activity can show the same content
	 * again.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
	 * and showTrackInfo sets it.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem; // while getting track info
	CacheTask infoTask; // current task getting track info
	/**
	 * isUrlChanged returns false for this URL, which makes onPrepareDialog show basic info for a
	 * live stream instead of downloading its status. The value is saved and restored across
	 * recreation, and volatile makes each write visible to other threads.
	 */
	volatile String lastFailedUrl;

	/**
	 * Decided by Playlist.isExpandable from the track type and file arrays. It chooses between a
	 * manager load and a local build in onCreate, triggers a reload in onRestart and a save in
	 * onStop, and is saved across recreation.
	 */
	private boolean playlistExpandable; 
	/**
	 * When true, refreshAdapter or onServiceConnected starts track 0 once both the playlist and
	 * the service are present. onCreate resets it to false.
	 */
	private boolean playPendingOnLoad;

	/**
	 * May stay null until the playlist manager's broadcast arrives when the list is expandable,
	 * which is why most methods check it before use.
	 */
	private Playlist playlist;

	private ImageButton playButton, pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * serviceBindRequested is set when bindService is called, before the connection callback runs.
	 * It stops onStart from binding twice and lets onStop unbind even if onServiceConnected never
	 * ran. serviceBound is set only by the callback.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the return value of bindService for the cache service, and onServiceConnected sets it
	 * to true as well.
	 */
	private boolean cacheBound;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private PlaylistLoader cacheHandle;

	/**
	 * Flipped by the blink runnable on each run, so the current time alternates between visible
	 * and invisible while playback is paused.
	 */
	private boolean timeVisible = false;

	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * thread that constructs the activity. Work posted here runs after the current callback
	 * returns.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Read from the "AutoPlayTrack" extra on first creation only; -1 means nothing to autoplay.
	 * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service,
	 * plays this track and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set to true when the system asks to retain state across a configuration change, and set back
	 * to false by onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Builds the context menu for one row. The group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the track index.
	 * onContextItemSelected reads the index back with getItemId. An invalid index or a null
	 * playlist leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index) == true)
			{
				AudioItem audioItem = playlist.getItem(index);
				// The track info entry needs a title and an item to query, so it is only added
				// when the item exists. Otherwise the header falls back to a generic title.
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(
						6, // track info
						index,
						0,
						R.string.audio_context_menu_track_info
					);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// A ringtone entry is only offered on devices that hasTelephony treats as phones.
				// A device whose phone type is NONE gets no ringtone entry.
				if (ringtoneAllowed == true && hasTelephony() == true)
				{
					menu.add(
						1, // ringtone
						index,
						0, // order
						R.string.audio_context_menu_ringtone
					);
				}

				if (notificationAllowed == true)
				{
					menu.add(
						2, // notification sound
						index,
						0, // order
						R.string.audio_context_menu_notification_sound
					);
				}

				if (alarmAllowed == true)
				{
					menu.add(
						3, // alarm sound
						index,
						0, // order
						R.string.audio_context_menu_alarm_sound
					);
				}

				if (shareAllowed == true)
				{
					menu.add(
						4, // share
						index,
						0, // order
						R.string.audio_context_menu_share
					);
				}
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index, such as RecyclerView.NO_POSITION (-1), is ignored, so no track starts.
		if (index >= 0)
		{
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// get a track audioItem for the listening to text
	private String buildListeningText(AudioItem audioItem)
	{
		// The text starts with the title and adds any present album, artist and year in
		// parentheses, followed by the URL when it is shareable. Without a title it uses the URL
		// alone, and a null item yields empty text. In every case the result goes through the
		// listening_to format string.
		String text = "";
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				text = audioItem.title;
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one part is present, and commas go only
				// between present parts. For example, with title "Song", no album, artist "Band"
				// and year "1999", the text is "Song (Band, 1999)".
				if (hasAlbum == true || hasArtist == true || hasYear == true)
				{

					text += " (";
					if (hasAlbum == true)
					{
						text += album;
					}

					if (hasArtist == true)
					{
						if (hasAlbum == true)
						{
							text += ", ";
						}
						text += artist;
					}

					if (hasYear == true)
					{
						if (hasAlbum == true || hasArtist == true)
						{
							text += ", ";
						}
						text += year;
					}
					text += ")";
				}

				if (audioItem.hasShareableUrl() == true)
				{
					text += " ";
					text += audioItem.url;
				}
			}
			else if (audioItem.url != null && audioItem.url.length() > 0)
			{
				text = audioItem.url;
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio573388_activity_title);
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
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			// Request 50 comes from requestWriteSettingsPermission. If the system settings screen
			// granted the permission and a request is still pending, the chain goes on to the
			// storage permission step. Otherwise the pending request is dropped.
			case 50: // write settings request
			{
				if (canWriteSettings() == true)
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermissionAndApply(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

			default:
			{
				break;
			}
		}

		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes each control button by view id. Play, pause and stop become intents sent with
	 * startService to the service's own class, using action strings taken from the service. Prev
	 * and next either go to the service or only move this screen's selection. Shuffle and repeat
	 * change the saved modes.
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent;

		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				// Before sending play, the service gets this playlist and a zero start offset, so
				// it plays this screen's current index. With no playlist it plays index 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingCurrentPlaylist is true only when audioService and playlist are both
				// non-null, so audioService is used here without its own check. When another list
				// is playing, only the highlighted row moves, and the rows are redrawn to show it.
				if (isPlayingCurrentPlaylist() == true)
				{
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist() == true)
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The current mode is read from preferences rather than from the playlist, so the
				// toggle works even before a playlist exists.
				PlaylistMode mode = getSavedShuffleMode();
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each press moves repeat one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF, and a toast names the new mode.
				RepeatMode mode = getSavedRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuItemId = item.getItemId();
		// An item id of -1 carries no track index, so the item is not one of these row actions and
		// goes to super. Any case below that breaks, whether it did anything or not, reaches the
		// final return true, so the event is consumed. Only the default case goes to super.
		if (menuItemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 6: // track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null)
					{
						// Only the item is stored here. Showing dialog 3 makes onPrepareDialog
						// start the info fetch for pendingTrackItem.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			
			// Setting a ringtone, notification or alarm sound takes two permissions. If write
			// settings is already granted, the chain goes straight to the storage permission.
			// Otherwise the system settings screen opens first. The group id 1, 2 or 3 is passed
			// on as the request code, and onRequestPermissionsResult maps it back to a sound type.
			case 1: // ringtone
			{
				if (ringtoneAllowed == true)
				{
					if (canWriteSettings() == true)
					{
						requestStoragePermissionAndApply(1, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(1, menuItemId);
					}

					return true;
				}
				break;
			}
			
			case 2: // notification sound
			{
				if (notificationAllowed == true)
				{
					if (canWriteSettings() == true)
					{
						requestStoragePermissionAndApply(2, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(2, menuItemId);
					}

					return true;
				}
				break;
			}
			
			case 3: // alarm sound
			{
				if (alarmAllowed == true)
				{
					if (canWriteSettings() == true)
					{
						requestStoragePermissionAndApply(3, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(3, menuItemId);
					}

					return true;
				}
				break;
			}

			// Shares the long-pressed row rather than the playing track. If the item cannot be
			// found, the toast is the only result and the case breaks.
			case 4: // share
			{
				if (shareAllowed == true)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null)
						{
							String listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0)
							{
								listeningText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
						{
							Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			// Builds a play intent for AudioService that names the track index, playlist id and
			// manager prefix. It also adds a PendingIntent that reloads the saved JSON playlist
			// through the manager. The play intent is wrapped in a PendingIntent whose request
			// code comes fresh from IdGenerator, so it is not merged with a PendingIntent made
			// earlier. The cache service gets this PendingIntent, either through a direct call
			// when bound or inside a DOWNLOAD start intent.
			case 11: // cache the track and play it when done
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemId);
					// Live streams have no fixed end to download, so the cache-and-play action is
					// limited to cacheable, non-live items.
					if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false)
					{
						final int autoCachePlayUniqueId = IdGenerator.nextId(); // used to generate a unique intent ID
						final String itemName = audioItem.title;
						final Intent playIntent = new Intent("com.bravetra.faycelsghir.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", menuItemId); // index in the playlist
						playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_MANAGER_PREFIX", Audio573388_PlaylistManager.getActionPrefix());
						if (itemName != null && itemName.isEmpty() == false)
						{
							playIntent.putExtra("com.bravetra.faycelsghir.extra.TITLE", itemName);
						}

						final Intent loadIntent = Audio573388_PlaylistManager.createLoadIntent(this, "Audio573388_playlist.json");
						playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						final PendingIntent pendingIntent = PendingIntent.getService(this, autoCachePlayUniqueId, playIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.url, false, true, pendingIntent); // will autoplay when finished
							}
							else
							{
								final Intent startIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
								startIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
								startIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}

				break;
			}

			// Queues the same download as group 11 but without autoplay. A bound service is called
			// directly, and otherwise the service is started with the URL.
			case 12: // cache the track
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false)
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
							return true;
						}
						else
						{
							final Intent startIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
							startIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
							startService(startIntent);
							return true;
						}
					}
				}

				break;
			}

			case 13: // cancel the cache request
			{
				// Cancelling needs the bound service, because no start-intent path is built for
				// this action.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}

				break;
			}

			// Playing a track and selecting a track both go through playTrackAt, which sets the
			// current index and starts playback.
			case 14: // play track
			case 15: // select track
			{
				playTrackAt(menuItemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16: // pause track
			{
				if (audioService != null && playlist != null)
				{
					// Pause acts only when the service plays this same playlist and the
					// long-pressed row is its current track. Any other row falls through to break.
					if (playlist.matches(audioService.getPlaylist()) == true && playlist.isCurrentIndex(menuItemId) == true)
					{
						// it's the current track and it is at this index
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}

				break;
			}

			case 17: // stop track
			{
				if (audioService != null && playlist != null)
				{
					// Stop uses the same check as pause, so only the current track of the playing
					// list can be stopped from its row.
					if (playlist.matches(audioService.getPlaylist()) == true && playlist.isCurrentIndex(menuItemId) == true)
					{
						// it's the current track and it is at this index
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}

				break;
			}

			case 18: // play the track from the start
			{
				boolean isValidCurrent = false;
				boolean shouldRefresh = false;
				if (audioService != null && playlist != null)
				{
					final int trackIndex = menuItemId;
					isValidCurrent = playlist.matches(audioService.getPlaylist());
					// The stored position goes back to 0 either way. For the current track,
					// playback is also rewound to 0 and set not to resume.
					if (isValidCurrent == true && playlist.isCurrentIndex(trackIndex) == true)
					{
						// it's the current track and it is at this index
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
						}

						shouldRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
						shouldRefresh = true;
					}

					// The early return happens only when an adapter exists. Otherwise the case
					// breaks and still ends at return true.
					if (shouldRefresh == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}

			// Deletes the cached copy. A bound service is called directly, and otherwise the
			// service is started with the DELETE action and the URL.
			case 19: // remove the cached file
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.url);
							return true;
						}
						else
						{
							final Intent startIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
							startService(startIntent);
							return true;
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Sets up the controls, the list, any restored dialog and title state, and the playlist.
	 * Either the playlist is built at once from resource arrays, or a manager load is started and
	 * PlaylistManagerReceiver fills it in later. The theme colors are applied last, once every
	 * control view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio573388_activity_title);

		// Set up the music controls

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub's layout is set before inflating. With NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout instead of taking one from the stub.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields and looked up only when null.
		// updatePlayPauseButtons uses the same lazy lookup.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		// Recycler view

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppInfo.getDefault(this);
		}

		boolean infoRestored = false; // track info fetch or showing info

		// A fetch in progress (pendingTrackItem) or an open info dialog is restored from the
		// bundle. infoRestored then makes the load below ask for a max age of 0 instead of one
		// day.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				infoRestored = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Intent extras are read only on first creation, so a rotation does not replay the
		// autoplay request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playPendingOnLoad = false;

		// When the manager is idle, an expandable list is requested from it and arrives by
		// broadcast. The one-day max age is 24 × 60 × 60 × 1000 = 86,400,000 ms. A list that is
		// not expandable is built here from the resource arrays, with the saved shuffle and repeat
		// modes, and shown at once.
		if (Audio573388_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573388_track_types, R.array.Audio573388_track_files);
			if (playlistExpandable == true)
			{
				needRefresh = true;
				long maxAge = (showingTrackInfo == true || infoRestored == true) ? 0 : 24 * 60 * 60 * 1000;
				requestPlaylistLoad(maxAge); // max age in millisecs
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio573388/playlist_1013396_869645_573388";

				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio573388_track_files, R.array.Audio573388_track_titles, R.array.Audio573388_track_descriptions, R.array.Audio573388_track_types);
				tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getSavedShuffleMode();
				tracksBuilder.repeatMode = getSavedRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// The manager is already loading or expanding, and its broadcast will bring the
			// playlist. On a fresh start the refresh flag is worked out again here. After a
			// rotation it comes from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio573388_track_types, R.array.Audio573388_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio573388_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshSpinner();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 holds the track info view that onPrepareDialog fills. Dialog 3 is an indeterminate
	 * progress dialog shown while the info is fetched. Cancelling dialog 3 only acts while a fetch
	 * task exists. It cancels that task with interrupt, clears the pending item and removes the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		LayoutInflater inflater;
		Dialog newDialog;

		switch (id)
		{
			case 2: // show track info
			{
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				newDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false; // so it's not reshown on rotate, for example
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false; // so it's not reshown on rotate, for example
							}
						})
						.create();
				return newDialog;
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

	/**
	 * The share item is pinned with an icon or removed. The refresh item is kept only when
	 * needRefresh is true. A spinner requested before the menu existed (refreshSpinning) is
	 * started now that refreshMenuItem has been found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction == true)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning == true)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Perform our ad layout core initialization.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * The blink is stopped first so its runnable stops toggling the time view. The info fetch is
	 * cancelled with interrupt. The service reference is dropped, and the service unbind happens
	 * in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		stopTimeBlink();
		if (infoTask != null)
		{
			infoTask.cancel(true); // true = allow interrupt if running
			infoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle items leave handled false, so after the mode changes the item is still passed to
	 * super. The repeat items change the mode only when a playlist exists. Refresh saves the list
	 * position and player state before asking the manager to expand the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();

		switch (id)
		{
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// An offset of 0 puts the current track's row at the top of the list.
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				savePlaybackState();
				requestPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			// Prefers the service's now-playing text, unless it equals no_track, plus the current
			// item's shareable URL. This happens even when the service plays a different list.
			// Without a service track it uses the playlist's current item. Empty text falls back
			// to the app label.
			case R.id.share:
			{
				String listeningText = "";
				if (audioService != null && audioService.hasTrack() == true)
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					{
						listeningText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl() == true)
					{
						if (listeningText.length() > 0)
						{
							listeningText += " ";
						}
						listeningText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					listeningText = buildListeningText(audioItem);
				}

				if (listeningText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
				}

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		if (handled == true)
		{
			return true;
		}

		if (super.onOptionsItemSelected(item))
		{
			return true;
		}

		return false;
	}

	/**
	 * Saves the first fully visible row and the playlist's player state and current index whenever
	 * the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * For dialog 2, each optional field (artist, album, year, the trackInfoShoutcast text,
	 * description) has a heading, a divider line and a text view. These three are shown together
	 * when the field has text and hidden together when it does not. A missing title shows the
	 * track_has_no_title string instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		View view;
		TextView textView;
		
		switch (id)
		{
			case 2: // show track info
			{
				if (showingTrackInfo == true && trackInfoView != null)
				{
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
	
					view = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
	
					view = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
	
					view = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
	
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
	
					view = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
	
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted to the ScrollView's queue rather than
								// applied at once, so it runs on a later pass after the new
								// description text has been set.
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
						if (view != null) view.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			
			case 3: // getting track info
			{
				final AudioItem audioItem = pendingTrackItem; // in case a rotate sets this null
				if (audioItem != null)
				{
					// Live streams are queried with TrackDownloader, unless their URL equals
					// lastFailedUrl, in which case only the basic item info is posted. Other items
					// have their tags read, from an asset file descriptor or from the URL.
					if (audioItem.type.isLiveStream() == true)
					{
						if (isUrlChanged(audioItem.url) == true)
						{
							pendingTrackItem = audioItem; // in case the activity is rotated, we need to be able to restore this state
							TrackDownloader info = new TrackDownloader(new Audio573388TrackInfoDownloadCallback(this, audioItem));
							this.infoTask = info;
							info.execute(new String[] {audioItem.url});
						}
						else
						{
							mainHandler.post(new Audio573388BasicTrackInfoRunnable(this, audioItem));
						}
					}
					else
					{
						pendingTrackItem = audioItem;
						InfoListener listener = new Audio573388TrackInfoListener(this, audioItem);

						if (audioItem.isAsset())
						{
							AssetTagTask assetTask = new AssetTagTask(listener);
							infoTask = assetTask;
							AssetManager assetManager = getAssets();
							try
							{
								final String assetName; // will be the asset-relative path

								final String assetFile = audioItem.url;
								final String assetFolder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the item's file.
								// For example, folder "audio" and file "a.mp3" give "audio/a.mp3",
								// while a null or empty folder gives "a.mp3" alone.
								if (assetFolder == null || assetFolder.equals(""))
								{
									assetName = assetFile;
								}
								else
								{
									assetName = assetFolder + "/" + assetFile;
								}
								
								assetTask.execute(new AssetFileDescriptor[] {assetManager.openFd(assetName)});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// On failure the dialog is removed and a toast tells the info could
								// not be got. This is posted to run after onPrepareDialog returns.
								infoTask = null;
								pendingTrackItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Audio573388TrackInfoErrorRunnable(this));
								}
							}
						}
						else
						{
							UrlTagTask fetchTask = new UrlTagTask(listener);
							infoTask = fetchTask;
							fetchTask.execute(new String[] {audioItem.url});
						}
					}
				}
				else
				{
					// No pending item remains, for example after the fetch was cancelled, so
					// dialog 3 is removed. The removal is posted so it runs after showDialog has
					// finished.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// ensure shuffle mode menu item is set correctly

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// The menu is prepared on each opening, so the checked shuffle and repeat entries always
		// follow the saved preferences rather than the playlist. Any repeat mode other than
		// ONE_TRACK and ALL_TRACKS checks the off entry.
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				PlaylistMode mode = getSavedShuffleMode();
				final int modeId = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(modeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// ensure repeat mode menu item is set correctly

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode mode = getSavedRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
					{
						modeId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						modeId = R.id.repeat_mode_all;
						break;
					}
				}

				item = subMenu.findItem(modeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types passed by requestStoragePermissionAndApply. A
		// grant applies the sound to pendingTrackIndex, and a denial does nothing. An empty
		// grantResults, which a cancelled request can produce, counts as a denial.
		switch (requestCode)
		{
			case 1: // ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: // notification sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: // alarm sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, including the default case, so a stale index is never
		// reused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on return. EXPANDED status re-runs the expansion,
		// and SAVED status reloads the saved file with a one-day max age. Any other status leaves
		// the list as it is.
		if (playlistExpandable == true)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio573388_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long oneDayInMilliseconds = 24 * 60 * 60 * 1000;
				requestPlaylistLoad(oneDayInMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the dialog only while it is showing. Otherwise no
		// offset is written and a restore reads the default 0.
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services and registers the four local receivers. It then draws
	 * the controls from whatever service reference is held. On a first start audioService is null,
	 * so the cleared state shows until onServiceConnected refreshes again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The START action and player
		// type 0 go along on the bind intent.
		if (serviceBound == false && serviceBindRequested == false)
		{
			serviceBindRequested = true;
			Intent playerIntent = new Intent("com.bravetra.faycelsghir.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bravetra.faycelsghir.broadcast.STATE_CHANGED");
			filter.addAction("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravetra.faycelsghir.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravetra.faycelsghir.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.example.player.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services and unregisters every receiver. Unbinding does
	 * not call onServiceDisconnected, so the bound flags are reset here. trackTitleView and
	 * seekBar are cleared so they are looked up again on the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable == true && Audio573388_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound == true || serviceBindRequested == true)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
		// -1 means no toolbar color was produced, and then the controls keep their background. The
		// swatch color goes to applyThemeColors, where -1 means the color is derived from the
		// toolbar theme.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			final LinearLayout musicControlsRoot = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsRoot != null)
			{
				musicControlsRoot.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getAnalyticsEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * SHUFFLE only recolors the button with the accent color and keeps the drawable it already
	 * has. SEQUENTIAL and any other mode reset the shuffle icon and use the dimmer tint color.
	 */
	private void updateShuffleIndicator(PlaylistMode mode)
	{
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SHUFFLE:
				{
					// this is the shuffle on icon
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL:
				{
					// this is the shuffle off icon
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The mode goes to both this screen's list and the service's list. The local list is
	 * reshuffled and its rows redrawn. The service's list is reshuffled only when there is no
	 * local list or hasSameOrder(playlist) is false. The mode is then saved with a synchronous
	 * commit, and a toast is shown only for a non-empty status. Menu selections pass null, so they
	 * show no toast.
	 */
	private void setShuffleMode(PlaylistMode mode, String status)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == PlaylistMode.SHUFFLE)
			{
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getActivityPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// ONE_TRACK gets the repeat-one icon. Every other mode uses the plain repeat icon,
			// with the accent color for ALL_TRACKS and the tint color for OFF.
			switch (mode)
			{
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					// this is the repeat on icon
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case OFF:
				{
					// this is the repeat off icon
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					// this is the repeat off icon
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The repeat mode is applied to the service, the local playlist, the indicator and the saved
	 * preference in that order, so the next getSavedRepeatMode returns it.
	 */
	private void setRepeatMode(RepeatMode mode, String status)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getActivityPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons, and callers tell them apart by the which
		// argument (BUTTON_POSITIVE or not). Back or an outside touch goes to cancelListener
		// instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Update the state of the play and pause buttons to match the state of the audio
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing state counts only when the service plays this screen's playlist. Exactly one
		// of play and pause is visible, so when another list plays, this screen shows play.
		final boolean audioPlaying = (playing == true) && (isPlayingCurrentPlaylist() == true);
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (audioPlaying == true)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (audioPlaying == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true if the cached file at this path exists on storage
	private boolean isCachedFilePresent(String fileName)
	{
		// Needs a bound cache service and a non-empty path, and then checks that the file exists
		// on storage. CacheSyncTask calls this on its worker thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
	}

	private boolean isUrlChanged(String url)
	{
		return url != null && url.equals(lastFailedUrl) == false;
	}

	/**
	 * Show a toast with the specified text.
	 *
	 * @param status The text to show.
	 */
	private void showToast(String status)
	{
		// One Toast is created on first use and reused afterwards, with its text set again and
		// shown on each call. Null or empty text shows nothing.
		if (status != null && status.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(status);
				toast.show();
			}
		}
	}

	/**
	 * Records the pending request before asking. OK opens the system write-settings screen for
	 * this package under request 50, which onActivityResult picks up. Cancel or back clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Without storage permission, this shows a rationale dialog when the system suggests one, or
	 * else asks directly. The rationale's OK passes pendingRequestCode, which holds the same value
	 * as requestCode. The answer arrives in onRequestPermissionsResult. With the permission
	 * already granted, the sound is applied at once and the pending state cleared.
	 */
	private void requestStoragePermissionAndApply(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(
												Audio573388.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;
									}

									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1: // ringtone
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: // notification sound
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: // alarm sound
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * a ringtone is refused on devices without telephony. The item, the playlist folder and the
	 * RingtoneManager type go to SetRingtoneService, whose broadcasts SetRingtoneReceiver listens
	 * for.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex) == true)
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream() == true)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void requestPlaylistExpand()
	{
		// this starts the expand process, which will then send a message back to us when it completes
		final Intent refreshIntent = new Intent("com.example.faycelsghir.Audio573388.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573388_PlaylistManager.class);

		// A blank playlist with the same path, modes and owner as onCreate's local build is handed
		// to the manager through setCurrentPlaylist before EXPAND starts. The PLAYLIST_EXPANDED
		// handler later reads the result back through getCurrentPlaylist.
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio573388/playlist_1013396_869645_573388";
		playlistBuilder.expandMode = ExpandMode.AUTOMATIC; // mark the new playlist as automatic
		playlistBuilder.shuffleMode = getSavedShuffleMode();
		playlistBuilder.repeatMode = getSavedRepeatMode();
		// This is the same owner that onCreate gives a list built locally.
		playlistBuilder.ownerClassName = getClass().getName();
		final Playlist blankPlaylist = playlistBuilder.build();
		Audio573388_PlaylistManager.setCurrentPlaylist(blankPlaylist);

		refreshIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573388_track_files);
		refreshIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573388_track_titles);
		refreshIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573388_track_descriptions);
		refreshIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573388_track_types);

		refreshIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.FILENAME", "Audio573388_playlist.json");
		// The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
		// save again.
		refreshIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(refreshIntent);

		startRefreshSpinner();
	}

	private void refreshAdapter()
	{
		// The adapter is created once and later only pointed at the current playlist. A bound
		// cache service gets a fresh sync, and the list scrolls to the row saved by
		// savePlaybackState. That row is stored in the getPreferences file, which is separate from
		// the mode preferences.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573388));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		if (audioCacheService != null)
		{
			startCacheSync();
		}

		// Set the selection to the last saved value
		SharedPreferences storedSettings = getPreferences(Context.MODE_PRIVATE);
		if (storedSettings != null)
		{
			final int listIndex = storedSettings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// A pending autoplay starts only when the service is stopped, or paused on a different
			// list, so a track in progress is not interrupted. autoPlayTrack is cleared whether or
			// not it played, and the pending track-0 request is handled the same way.
			if (autoPlayTrack >= 0)
			{
				final boolean isValid = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isValid == false))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (playPendingOnLoad == true)
			{
				final boolean isValid = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isValid == false))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			playPendingOnLoad = false;
		}
	}

	/**
	 * Applies the accent and tint colors to the player controls.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// With -1, the accent becomes the control color of the toolbar_theme style. If that
		// attribute is missing, the accent keeps its previous value. The tint is the theme's
		// inactive form of the accent, or the accent itself when there is no theme. The indicators
		// get the tint here, and updateShuffleIndicator and updateRepeatIndicator later switch
		// them to the accent when a mode is on.
		if (toolbarColor == -1) // no color given; use the toolbar theme
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				toolbarColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, themeResId));
				this.accentColor = toolbarColor;
			}
		}
		else
		{
			this.accentColor = toolbarColor;
		}

		this.tintColor = this.accentColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), this.accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	private SharedPreferences getActivityPreferences()
	{
		// A fixed-name preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
		// getPreferences, which holds listIndex, playerState and currentTrack.
		return getSharedPreferences("com.bravetra.faycelsghir.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences storedSettings = getActivityPreferences();
		if (storedSettings != null)
		{
			// Enum.valueOf never returns null and throws IllegalArgumentException for an unknown
			// stored name. So the fallbacks below are reached only when getSharedPreferences
			// returns null.
			repeatMode = RepeatMode.valueOf(storedSettings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private PlaylistMode getSavedShuffleMode()
	{
		PlaylistMode shuffleMode = null;

		SharedPreferences settings = getActivityPreferences();
		if (settings != null)
		{
			// Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default when nothing is
			// stored.
			shuffleMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list. Row 0 is stored in
			// that case so the restore scroll always gets a valid position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void requestPlaylistLoad(long maxAgeInMilliseconds)
	{
		// this starts the load process, which will then send a message back to us when it completes
		final Intent loadIntent = new Intent("com.example.faycelsghir.Audio573388.PlaylistManager.action.LOAD", null, this, Audio573388_PlaylistManager.class);
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver request an expansion instead.
		loadIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.FILENAME", "Audio573388_playlist.json");
		loadIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(loadIntent);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		boolean isValid = false;
		// Uses Playlist.matches rather than identity, so a copy of the same playlist loaded again
		// still counts as the one playing.
		if (audioService != null && playlist != null)
		{
			isValid = playlist.matches(audioService.getPlaylist());
		}

		return isValid;
	}

	private String getSoundTypeName(int type)
	{
		int typeNameId;

		// Maps the three RingtoneManager types to display names. Callers here pass only those
		// three, and any other value throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeNameId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeNameId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				typeNameId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(typeNameId);
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no runtime write-settings grant, so the check always passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this) == true)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony present. A phone type of NONE, as on a
		// device without a cellular radio, counts as absent.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshSpinner()
	{
		// With the menu item present the spinner starts now. Otherwise refreshSpinning remembers
		// the request, so onCreateOptionsMenu can start it once the item exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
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
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	// clears the seek bar and the current time
	private void resetSeekBar()
	{
		// Clears the seek bar progress and resets the current time to "0:00". The seek bar is
		// looked up again if onStop cleared it.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop nulls the field. With the
		// service playing this list, the controls are filled from the service. Otherwise they are
		// disabled and cleared, and the rows are redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist() == true)
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack() == true)
				{
					int totalDuration = audioService.getDuration();
					seekBar.setMax(totalDuration);
					// The title is re-read from the service when no title view is cached, no
					// status has been set, or the status shows no_track. Text set earlier, such as
					// an error message, is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true)
					{
						final String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					String timeText = "0:00";
					int position = audioService.getCurrentPosition();
					// -1 from the service means no position or duration is known. Progress is then
					// set to 0 and the time shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(timeText);

					timeText = "0:00";
					totalDuration = audioService.getDuration();
					if (totalDuration != -1)
					{
						timeText = TimeFormatter.format(totalDuration);
					}

					setTotalTimeText(timeText);

					// The first progress poll is scheduled one second out, and progressUpdater
					// keeps rescheduling itself while playback continues.
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each refresh. Only drags by the user
				// seek, and only when the service still plays this list. The time text follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser == true && audioService != null)
						{
							if (isPlayingCurrentPlaylist() == true)
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// no-op
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// no-op
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// not playing this playlist; make sure the seek bar is cleared
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist goes to the manager through setCurrentPlaylist, not in the intent, which
		// only names the file.
		final Intent saveIntent = new Intent("com.example.faycelsghir.Audio573388.PlaylistManager.action.SAVE", null, this, Audio573388_PlaylistManager.class);
		saveIntent.putExtra("com.example.faycelsghir.PlaylistManager.extra.FILENAME", "Audio573388_playlist.json");
		Audio573388_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// In both receiver paths, playlist has already been set to newPlaylist, so isIdentical
		// compares the service's list with the new one. An identical list only gets the player
		// state. A matching one also gets its current index re-mapped. A service list that is
		// neither identical nor matching is left in place and the method returns. A service with
		// no list just receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				if (servicePlaylist.isIdentical(playlist) == false)
				{
					if (servicePlaylist.matches(newPlaylist) == false)
					{
						return;
					}

					// The service's index is kept while its item there is still the one playing.
					// Otherwise the playing item is looked up in the new list by item and then by
					// URL. For example, if the playing item moved from index 3 to 5, indexOf finds
					// 5, and setCurrentIndex runs only if 5 is a valid index.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUrl(trackItem.url);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex) == true)
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// put in new list state
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackInfo info)
	{
		// The task and pending item are cleared at once, so a later cancel of dialog 3 no longer
		// cancels anything. The UI work is posted to the main thread.
		infoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String infoText;
					// null info, or info that is the TrackInfo.empty() instance by reference,
					// shows only the item's title. Otherwise a non-empty song title goes under the
					// track title after a blank line, for example "Radio", blank line, "Tune". The
					// status, listener, peak, max and bitrate lines then fill the
					// trackInfoShoutcast field.
					if (info == null || info == TrackInfo.empty())
					{
						trackInfoTitle = audioItem.title;
						infoText = "";
					}
					else
					{
						final String lineSep = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ? audioItem.title + lineSep + lineSep + info.getSongTitle() : audioItem.title;
						infoText =
							getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, info.bitrate)
						;
					}

					trackInfoShoutcast = infoText;
					// Artist, album and year are set empty, so onPrepareDialog hides their rows.
					// The description comes from the item, and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isUrlChanged(audioItem.url);
				}
			});
		}
	}

	/**
	 * Shows the live stream's status that a TrackDownloader got for
	 * Audio573388TrackInfoDownloadCallback.
	 */
	static void showTrackInfo(Audio573388 audio, AudioItem audioItem, DownloadResult result)
	{
		// result.trackInfo may be null, and showTrackInfo then shows only the item's title.
		audio.showTrackInfo(audioItem, result.trackInfo);
	}

	/**
	 * Ends the fetch, as showTrackInfo does, so a cancel of the progress dialog no longer cancels
	 * it.
	 */
	static void endTrackInfoLookup(Audio573388 audio)
	{
		audio.infoTask = null;
		audio.pendingTrackItem = null;
	}

	/**
	 * Dialog 2 is built again on showDialog(2), and onPrepareDialog binds the fields into it.
	 */
	static void removeTrackInfoDialog(Audio573388 audio)
	{
		audio.removeDialog(2);
	}

	/**
	 * The new info opens at its top.
	 */
	static void resetTrackInfoScroll(Audio573388 audio)
	{
		audio.trackInfoScrollY = 0;
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the title survives a rotation
		// and later checks against no_track still work.
		statusText = title; // so we can detect status in the UI
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void stopTimeBlink()
	{
		// Only runs when the time view is known. It stops the blink and forces the time visible
		// again, since a blink can stop while the view is hidden.
		if (blinkHandler != null)
		{
			if (currentTimeView != null)
			{
				blinkHandler.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void playTrackAt(int index)
	{
		// The playlist's current index is set first. The item is then read through the adapter, so
		// an index the adapter cannot resolve plays nothing, though the selection has already
		// moved.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist); // tell the service about the new list and start playing it
			audioService.startOffset = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Cleared so setTrackTitle looks up the title view again on the next update.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the play intent, and
			// onServiceConnected refreshes the controls later. Otherwise the controls refresh now.
			if (serviceBound != true)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Receives playback broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    /**
	     * Every service broadcast is ignored while the service plays a different list.
	     * STATE_CHANGED is parsed with valueOf, so an unknown state name throws. Preparing and
	     * Stopped reset the progress. Playing runs a full refresh, which starts the poller. Paused
	     * starts the time blink. Each state change redraws the rows.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();

	        if (isPlayingCurrentPlaylist() == false)
	        {
	        	return;
	        }

	        if ("com.bravetra.faycelsghir.broadcast.STATE_CHANGED".equals(action) == true)
	        {
	        	String playingStateText = intent.getStringExtra("com.bravetra.faycelsghir.extra.STATE");
	        	intent.getIntExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
	        	AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(playingStateText);
	        	switch (audioState)
	        	{
	        		case Preparing:
	        		{
	    				if (audioService != null)
	    				{
	    					setTrackTitle(audioService.getNowPlayingText());
	    				}
	    				updatePlayPauseButtons(true);
	    				stopTimeBlink();
	    				if (seekBar != null)
	    				{
	    					seekBar.setProgress(0);
	    				}
	    				setCurrentTimeText("0:00");
	    				break;
	        		}

	        		case Playing:
		        	{
		        		refreshPlaybackUi();
		        		updatePlayPauseButtons(true);
		        		stopTimeBlink();
	    				break;
		        	}

	        		case Paused:
	        		{
	        			updatePlayPauseButtons(false);
	    				if (blinkHandler != null)
	    				{
	    					blinkHandler.start();
	    				}
	    				break;
	        		}

	        		case Stopped:
	        		{
	    				resetSeekBar();
	    				
	    				updatePlayPauseButtons(false);
	    				stopTimeBlink();
	    				// The title is blanked only when it is not already showing no_track, so
	    				// that string is not replaced by an empty title.
	    				if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
	    				{
	    					setTrackTitle("");
	    				}
	    				break;
	        		}
	        	}
	        	
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null)
	        	{
	        		adapter.notifyDataSetChanged();
	        	}
	        }
	        else if ("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED".equals(action) == true)
	        {
				if (seekBar != null)
				{
					// A missing position extra defaults to 0, so the seek bar returns to the
					// start.
					int position = intent.getIntExtra("com.bravetra.faycelsghir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
	        }
	        else if ("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
	        {
	        	String title = intent.getStringExtra("com.bravetra.faycelsghir.extra.NOW_PLAYING_TEXT");

	        	// An empty now-playing text becomes no_track. While stopped, any other text is
	        	// blanked unless the title already shows no_track, so a stale title does not come
	        	// back after stop.
	        	if (title == null || title.length() == 0)
	        	{
	        		title = getString(R.string.no_track);
	        	}
	        	else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
	        	{
	        		if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						title = "";
					}
	        	}

        		setTrackTitle(title);
	        }
	        else if ("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED".equals(action) == true)
	        {
	        }
	        else if ("com.bravetra.faycelsghir.broadcast.ERROR".equals(action) == true)
	        {
	        	String errorMessage = intent.getStringExtra("com.bravetra.faycelsghir.extra.ERROR_MESSAGE");
	        	if (errorMessage != null)
	        	{
	        		setTrackTitle(errorMessage);
	        	}
	        }
	    }
	}

	/**
	 * Receives broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * A track's offline state changed, or the offline index was read (then the cache sync runs
		 * on it), so the rows are redrawn.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any cache broadcast redraws the rows. LOADED, which arrives once the cache service
			// has read its item list, also starts a sync first.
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

	/**
	 * Receives broadcasts from the ringtone setting service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET".equals(action) == true)
			{
			}
			else if ("com.bravetra.faycelsghir.SetRingtoneService.ERROR".equals(action) == true)
			{
			}
		}
	}

	/**
	 * Receives messages from the playlist manager and applies the loaded or expanded playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced. It is true when the service has no list,
				// or when its list matches the one this screen showed until now.
				boolean needAudioRestart = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) == true);

				// grab current repeat/loop state first

				RepeatMode repeatMode = getSavedRepeatMode();
				PlaylistMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio573388_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Unlike the expand path, the loaded list is saved again at once through the
					// manager.
					savePlaylist();

					if (needAudioRestart == true)
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.startOffset = 0;
						}
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() == true)
					{
						// get the time blinker going if it isn't already
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the playlist is built again through an
				// expansion.
				requestPlaylistExpand();
			}
			else if ("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needAudioRestart = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) == true);

				RepeatMode repeatMode = getSavedRepeatMode();
				PlaylistMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio573388_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (needAudioRestart == true)
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.startOffset = 0;
						}
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			}
			else if ("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.faycelsghir.Audio573388.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusText = intent.getStringExtra("com.example.faycelsghir.PlaylistManager.extra.STATUS");
				if (playlistStatusText != null)
				{
					// Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING changes
					// the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
					switch (status)
					{
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Used to run a background task that brings the cache state in line with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by startCacheSync before execute, and read from the worker thread throughout the
		 * run.
		 */
		Audio573388 activity;

		/**
		 * The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
		 */
		@Override
		protected Boolean doInBackground(Void... args)
		{
			// The loop stops early once the task is cancelled. For each item the cache service
			// reports ready, a cached flag whose file is gone or whose cache is unavailable is
			// cleared. A DOWNLOADED state without the flag becomes cached when its file is
			// present, and NONE otherwise. changesMade records any such write, so onPostExecute
			// redraws only when something changed.
			Playlist activityPlaylist = activity.playlist;
			boolean changesMade = false;
			if (activityPlaylist != null && activity.audioCacheService != null)
			{
				boolean cacheAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// is current playlist the same as the active playlist
					boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the lists differ, currentItem is an empty item, and isSameList being
					// false already decides both checks below.
					AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int len = activity.playlist.size();
					for (int i = 0; i < len && isCancelled() == false; i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}

						String url = audioItem.url;
						boolean isActiveCurrent = audioItem.isSameTrack(currentItem);

						if (activity.audioCacheService.isItemReady(url) == true)
						{
							CacheItem item = activity.audioCacheService.getItemInfo(url);
							if (item.cached == true)
							{
								// for complete cache files, make sure the cache file is valid
								if ((cacheAvailable == true && activity.isCachedFilePresent(item.filePath)) == false)
								{
									activity.audioCacheService.setItemDownloaded(url, false);
									changesMade = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheAvailable == true && activity.isCachedFilePresent(item.filePath))
								{
									activity.audioCacheService.setItemDownloaded(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changesMade = true;
							}

							// state is the value read before the writes above. A QUEUED item whose
							// downloads are allowed is downloaded if cacheable and not live. A
							// PLAYING or STREAMING state left on a track that is no longer the
							// service's current track becomes STOPPED.
							CacheItem.CacheState state = item.state;
							if (downloadAllowed == true && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
								{
									activity.audioCacheService.download(audioItem.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (isSameList == false || isActiveCurrent == false))
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changesMade = true;
							}
						}

						// if this is the active track now, mark it so the cache service won't delete it

						if (isSameList == true && isActiveCurrent == true)
						{
							// The service's own state picks the mark: streaming while playing
							// gives STREAMING, other playing gives PLAYING, and paused gives
							// PAUSED. A stopped service marks nothing and skips to the next track.
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying() == true)
							{
								if (activity.audioService.isStreaming() == true)
								{
									state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused() == true)
							{
								state = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue; // nothing to mark, so continue to next track
							}

							activity.audioCacheService.setItemStatus(url, state);
							changesMade = true;
						}
					}
				}
				else
				{
					// Without a service, only the file checks run, and no item gets a playback
					// state. A cached item with a valid file, or an item whose state is not
					// DOWNLOADED, is skipped without counting as a change.
					int len = activity.playlist.size();
					for (int i = 0; i < len && isCancelled() == false; i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}

						String url = audioItem.url;
						if (activity.audioCacheService.isItemReady(url) == true)
						{
							CacheItem item = activity.audioCacheService.getItemInfo(url);
							if (item.cached == true)
							{
								if (cacheAvailable == true && activity.isCachedFilePresent(item.filePath))
								{
									continue;
								}
								activity.audioCacheService.setItemDownloaded(url, false);
							}
							else
							{
								if (item.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cacheAvailable == true && activity.isCachedFilePresent(item.filePath))
								{
									activity.audioCacheService.setItemDownloaded(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changesMade = true;
						}
					}
				}
			}

			return new Boolean(changesMade);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * The system calls this to perform work in the UI thread and delivers the result from doInBackground()
		 */
		@Override
		protected void onPostExecute(Boolean changesMade)
		{
			// A cancelled task, replaced by a newer one or stopped in onStop, leaves the rows
			// alone.
			if (isCancelled() == false)
			{
				if (changesMade == true)
				{
					if (activity.recyclerView != null)
					{
						// just redraw the view at the previous index without moving around
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private Blinker blinkHandler = new Blinker(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each run flips the time view between visible and invisible. Nothing happens
				// until setCurrentTimeText has found the view.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		}
	);

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service, so audioService stays null if that
			// reference is empty. The controls are redrawn first, and a pause on this list
			// restarts the blink.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist() == true)
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkHandler != null)
						{
							blinkHandler.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this screen's list. A service
				// already holding a list that matches becomes the source instead: playlist and the
				// adapter switch to the service's object, so both share its current index and
				// order.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// give our list to the audio service
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// use the audio service list if it's the one we're displaying
					if (playlist.matches(servicePlaylist) == true)
					{
						playlist = servicePlaylist;
						audioService.startOffset = 0;
						audioService.setAutoResume(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending autoplay of a given track wins over the track-0 request. Both flags
				// are cleared once one has run.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playPendingOnLoad = false;
				}
				else if (playPendingOnLoad == true)
				{
					playTrackAt(0);
					playPendingOnLoad = false;
				}
			}

			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Called when the service connection is lost, not on unbind. audioService keeps its
			// last reference.
			serviceBound = false;
		}
	};

	private void startCacheSync()
	{
		// The previous run is cancelled with interrupt, and a new task is made each time, because
		// an AsyncTask instance can run only once.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms while the service is playing. The chain ends when
			// playback stops or when onStop clears seekBar. A position of -1 shows "0:00".
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
	
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Once bound, the cache service is pointed at "audio_cache.dat" and mergeAndDelete is
			// called with this screen's own cache file name. A sync then runs so the rows match
			// the cache.
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio573388_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The cache service reference is kept after a lost connection. Only cacheBound and
			// cacheHandle are reset.
			cacheBound = false;
			cacheHandle = null;
		}
	};
}
