/*
 * Runs a playlist screen: tracks are listed in a RecyclerView, play, pause, stop, previous and
 * next requests go to AudioService as intents, and the seek bar, title and buttons are redrawn
 * from the local broadcasts that service sends back. The list itself comes from
 * Audio573387_PlaylistManager, which either loads a saved JSON file or expands the list from
 * resource arrays, then broadcasts the result. Each new list is merged with whatever the bound
 * service is already playing before the service is given it. AudioCacheService keeps offline-copy
 * records, and CacheSyncTask checks them against the files and the player state. Services and
 * receivers are bound and registered in onStart and released in onStop.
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
import android.text.format.DateUtils;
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

import com.bravetra.faycelsghir.AudioService.PlayerState;
import com.bravetra.faycelsghir.CacheItem.CacheState;
import com.bravetra.faycelsghir.Playlist.AdvanceReason;
import com.bravetra.faycelsghir.Playlist.ExpandMode;
import com.bravetra.faycelsghir.Playlist.PlaylistMode;
import com.bravetra.faycelsghir.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-tap and
 * context-menu listener; refreshList passes this activity to PlaylistAdapter for both adapter
 * roles.
 */
public class Audio573387 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set in onCreate before any receiver exists. Every receiver below registers with this
     * in-process manager in onStart, so only broadcasts sent inside this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBindRequested is set as soon as bindService is called, while serviceBound turns true
	 * only in onServiceConnected. onStart skips a second bind while either is set, and onStop
	 * unbinds when either is set, so a pending bind is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Filled in onCreate from the default display's rotation.
	 */
	private int lastRotation = -1;

	// These are used to save track info dialog state
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null while dialog 3 waits. It is saved as a
	 * parcelable, so a recreated activity can start the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup; cancelled when dialog 3 is cancelled or in onDestroy, and cleared
	 * once the result is shown.
	 */
	CacheTask infoTask;
	
	/**
	 * Filled in onCreate from AppInfo.getDefault; share text falls back to the app label for this
	 * id when it has nothing else.
	 */
	int defaultTitleId = -1;	// -1 means it's not set
	/**
	 * isUrlChanged compares against this uri. Being volatile, a write from any thread is seen by
	 * the next read. It is saved and restored under the key LastBad7Html.
	 */
	volatile String lastFailedUrl;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether the service's now-playing text may replace it.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu, or null before the menu exists or when needRefresh
	 * removed it; startRefreshAnimation only records a pending start while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * True only for a list that can be expanded; onCreateOptionsMenu keeps the refresh item only
	 * then.
	 */
	private boolean needRefresh;
	/**
	 * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the playlist comes from the manager (load or expand) rather than being built
	 * directly in onCreate; gates the save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * One reused toast, so repeated messages replace each other instead of queueing.
	 */
	private Toast toast = null;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Index from the AutoPlayTrack extra, or -1 for none. It is played once both a playlist and
	 * the service are available, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set true when a configuration change retains state and false again in onPause.
	 */
	private boolean pausedForRetain;
	/**
	 * When true, track 0 starts as soon as the service and a playlist are both present.
	 */
	private boolean autoPlayPending;
	private int toolbarColor;
	/**
	 * These flags decide which context-menu entries appear and whether their selections act;
	 * shareActionEnabled instead controls the toolbar share button.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Created on the main thread with the activity, so posted runnables run there; used to show or
	 * remove dialogs after the current callback returns.
	 */
	private final Handler handler = new Handler();

	// This is set during onStart()
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when the cache service connects; most cache actions fall back to starting the service
	 * with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * The current sync; startCacheSync and onStop cancel it so only one runs at a time.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	/**
	 * -1 means no request is waiting. checkRingtonePermission and requestWriteSettingsPermission
	 * store the menu code and row here, because the grant arrives later in another callback that
	 * gets no row index.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Copies AudioService broadcasts into the controls and list; registered in onStart and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is known and plays a list matching
			// this screen's, so playback of some other list never drives these controls.
			if (!isServicePlaying()) return;
			if ("com.bravetra.faycelsghir.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bravetra.faycelsghir.extra.STATE");
				intent.getIntExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
				// The extra must hold a PlayerState constant name: valueOf throws
				// IllegalArgumentException for any other name and NullPointerException when the
				// extra is missing.
				PlayerState state = PlayerState.valueOf(stateString);
				switch (state) {
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopTitleBlink();
						// Leaves the no_track message alone and blanks any other title once
						// playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopTitleBlink();
						// A new track is starting, so position and current time go back to zero
						// before the first position broadcast.
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayButtons(false);
						// While paused, the blinker flashes the current-time view; the other
						// states stop it and leave the view visible.
						if (titleBlinkTimer != null) titleBlinkTimer.start();
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
				}	// end switch
				// Each state change redraws every row so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra sets both the bar and the current-time text; with no
					// extra both show 0.
					int position = intent.getIntExtra("com.bravetra.faycelsghir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bravetra.faycelsghir.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track message. Non-empty text arriving while the
				// service is stopped is blanked if the title already shows something other than
				// no_track; otherwise the text is shown as sent.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlayerState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bravetra.faycelsghir.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.bravetra.faycelsghir.extra.ERROR_MESSAGE");
				// A service error message replaces the title; a broadcast without a message
				// changes nothing.
				if (text != null) setTrackTitle(text);
			}
		}
	}

	/**
	 * Takes results from Audio573387_PlaylistManager. After a load or an expansion the manager's
	 * static current playlist holds the new list, and this receiver adopts it as this screen's
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.player.Audio573387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service takes the new list only if it
				// has no list, or its list matches the one this screen showed so far.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
				// The modes saved in preferences override whatever the loaded file held, so the
				// user's last choice wins.
				RepeatMode repeatMode = loadRepeatMode();
				PlaylistMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio573387_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncs the loaded list with the service's current track and state and usually
					// hands it to the service, before the list view is rebuilt.
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Saves the merged list straight away through the manager, which also sets the
					// manager's current playlist to it.
					savePlaylist();
					// Gives the service the list even where mergePlaylist returned early, as long
					// as the check made before the swap allowed it; playback restarts from offset
					// 0.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					refreshPlaybackUi();
					// A paused service gets the blinking time view back after the controls were
					// redrawn.
					if (audioService != null && isServicePlaying() &&
						audioService.getState() == PlayerState.Paused) {
						if (titleBlinkTimer != null) {
							titleBlinkTimer.start();
						}
					}
				}
			} else if ("com.example.player.Audio573387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();	// start expanding right away!

			} else if ("com.example.player.Audio573387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.example.player.Audio573387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, but no save here: expandPlaylist already asked the manager
				// to save after expanding.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = loadRepeatMode();
				PlaylistMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio573387_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				// Runs whether or not a list came back, so the refresh spinner always ends with an
				// expansion.
				stopRefreshAnimation();

			} else if ("com.example.player.Audio573387.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only an expansion error needs
				// handling here, as it ends the refresh spinner.
				String statusString = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bravetra.faycelsghir.SetRingtoneService.ERROR".equals(action)) {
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
			if ("com.example.player.AudioCache.broadcast.LOADED".equals(intent.getAction())) startCacheSync();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Playback service link. The binder exposes the AudioService instance through serviceRef, so
	 * calls below run on it directly; get() may yield null, which the later checks allow for.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Redraws right away so the controls show what the service was doing before this
			// screen bound.
			refreshPlaybackUi();
			if (audioService != null && isServicePlaying() &&
				audioService.getState() == PlayerState.Paused) {
				if (titleBlinkTimer != null) titleBlinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist currentServicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one takes this screen's list, without
				// auto-resume and from offset 0.
				if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(currentServicePlaylist)) {
					playlist = currentServicePlaylist;
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(currentServicePlaylist);
				}	// end if
				
				// An explicit autoplay index wins over a pending autoplay of track 0; both are
				// consumed here so they run only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}	// end if
			}	// end if
			
			// The indicators are drawn only now so they reflect the saved modes once the service
			// is known.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}
 
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Only the flag drops; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// Bound cache service; it is given the file calls first and the sync starts last,
			// after those calls returned.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio573387_cache.dat");
			startCacheSync();
		}
 
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// The flag lets onStart bind again on the next start.
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	
	/**
	 * Cancels a running sync before starting the next, so only the newest CacheSyncTask is kept;
	 * cancel(true) may interrupt it, and its loops check isCancelled between tracks.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Checks each track's cache record against the files on the device and, when the service is
	 * known, against what AudioService is doing. doInBackground returns whether any record
	 * changed, and onPostExecute redraws the list only then. The activity is reached through
	 * owner, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio573387 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Boolean result = false;
			// With no playlist or no cache service there is nothing to check, and no redraw
			// follows.
			if (owner.playlist == null || owner.cacheService == null) return result;
			// Both checks are taken once per run, so every track in this pass sees the same
			// storage and download conditions.
			boolean cacheExists = NetworkUtils.isCacheAvailable();
			boolean cacheCanDownload = NetworkUtils.isDownloadAllowed();
			boolean cacheChanged = false;
			String uri;
			CacheItem nextItem = null;
			CacheState nextState = CacheState.NONE;
			boolean isActivePlaylist = false;
			// With a service known, the loop also marks the current track's play state; the else
			// branch below only checks files.
			if (owner.audioService != null) {
				isActivePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
				// isActivePlaylist false means the current-track marking further down is skipped
				// for every row.
				AudioItem currentItem = isActivePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
				int count = owner.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i ++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) continue;
					uri = item.url;
				boolean isCurrent = item.isSameTrack(currentItem);
				// Rows without a ready record in the cache service are not checked against files
				// or queue states.
				if (owner.cacheService.isItemReady(uri)) {
					nextItem = owner.cacheService.getItemInfo(uri);
					// A record marked as cached whose file is gone, or with no cache storage at
					// all, is marked not downloaded.
					if (nextItem.cached) {	// this is a device file
						if (!cacheExists || !owner.isCachedFile(nextItem.filePath)) {
							owner.cacheService.setItemDownloaded(uri, false);
							cacheChanged = true;
						}
					} else if (nextItem.state == CacheState.DOWNLOADED) {
						if (cacheExists && owner.isCachedFile(nextItem.filePath)) {
							owner.cacheService.setItemDownloaded(uri, true);
						} else {
							owner.cacheService.setItemStatus(uri, CacheState.NONE);
						}
						cacheChanged = true;
					}	// end if
					nextState = nextItem.state;
					// Queued items start downloading only when downloads are allowed now, and
					// never for live streams or items that cannot be cached.
					if (cacheCanDownload && nextState == CacheState.QUEUED) {
						if (item.isCacheable() && !item.type.isLiveStream()) {
							owner.cacheService.download(item.url);
						}
					} else if (nextState == CacheState.PLAYING || nextState == CacheState.STREAMING) {
						if (!isActivePlaylist || !isCurrent) {
							owner.cacheService.setItemStatus(uri, CacheState.STOPPED);
							cacheChanged = true;
						}
					}
				}	// end if
				// From here on only the service's current track of this list is handled; its
				// status follows the player.
				if (!isActivePlaylist || !isCurrent) continue;
				// Playing splits into STREAMING or PLAYING by how the service plays; paused gives
				// PAUSED, and a stopped player leaves the record unchanged.
				if (owner.audioService.isPlaying()) {
					if (owner.audioService.isStreaming()) {
						owner.cacheService.setItemStatus(uri, CacheState.STREAMING);
						cacheChanged = true;
					} else {
						owner.cacheService.setItemStatus(uri, CacheState.PLAYING);
						cacheChanged = true;
					}
				} else if (owner.audioService.isPaused()) {
					owner.cacheService.setItemStatus(uri, CacheState.PAUSED);
					cacheChanged = true;
				}
				}	// end for
			} else {	// audioService == null
				// Without a service only the file checks run; no queue or play states are touched.
				int count = owner.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i ++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) continue;
					uri = item.url;
					if (owner.cacheService.isItemReady(uri)) {
						nextItem = owner.cacheService.getItemInfo(uri);
						if (nextItem.cached) {	// this is a device file
							if (!cacheExists || !owner.isCachedFile(nextItem.filePath)) {
								owner.cacheService.setItemDownloaded(uri, false);
								cacheChanged = true;
							}
						} else if (nextItem.state == CacheState.DOWNLOADED) {
							if (cacheExists && owner.isCachedFile(nextItem.filePath)) {
								owner.cacheService.setItemDownloaded(uri, true);
							} else {
								owner.cacheService.setItemStatus(uri, CacheState.NONE);
							}
							cacheChanged = true;
						}	// end if
					}
				}	// end for
			}	// end if

			// Boxed, because the untyped AsyncTask passes its result to onPostExecute as an
			// Object.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object argument)
		{
			Boolean result = (Boolean)argument;
			// No redraw after a cancel, when nothing changed, or once the list view is gone.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}	// end if
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. Started while paused;
	 * stopTitleBlink halts it and leaves the view visible.
	 */
	private Blinker titleBlinkTimer = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * The visibility the next tick applies; toggled after each tick.
	 */
	private boolean titleBlinkVisible = false;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private boolean isCachedFile(String uri)
	{
		// False for a null or empty path or with no cache service. Callers pass a cache item's
		// path, which is the file's full path.
		return (cacheService != null && uri != null && uri.length() > 0 && (new File(uri)).exists());
	}

	private boolean isUrlChanged(String url)
	{
		// null is never new. A uri equal to lastFailedUrl, set after a failed info load, is not
		// fetched again.
		return (url != null && !url.equals(lastFailedUrl));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * returns false. This hides the ringtone menu item and blocks setting a ringtone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds share text inside the listening_to format. Example: title T, artist A, no album, year
	 * Y gives "T (A, Y)"; title T with only album B gives "T (B)"; a title alone stays "T". A
	 * shareable url is added after a space only in the titled case; an untitled item uses its url
	 * whatever its kind, and a null item gives an empty insert.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String itemText = "";
		String url;
		String title;
		String artist;
		String album;
		String year;
		int titleLength;
		int artistLength;
		int albumLength;
		int yearLength;

		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;
				artistLength = (artist != null ? artist.length() : 0);
				albumLength = (album != null ? album.length() : 0);
				yearLength = (year != null ? year.length() : 0);
				if (artistLength > 0 || albumLength > 0 || yearLength > 0) {
					itemText = title + " (";
					if (artistLength > 0) {
						itemText += artist;
						if (albumLength > 0) itemText += ", " + album;
						if (yearLength > 0) itemText += ", " + year;
					} else if (albumLength > 0) {
						itemText += album;
						if (yearLength > 0) itemText += ", " + year;
					} else if (yearLength > 0) {
						itemText += year;
					}	// end if
					itemText += ")";
				} else {
					itemText = title;
				}	// end if

				// Append the item's link where it has one
				if (item.hasShareableUrl()) {
					itemText = (itemText.length() > 0 ? itemText + " " : itemText) + item.url;
				}	// end if
			} else { // title is empty
				url = item.url;
				if (url != null && url.length() > 0) {
					itemText = item.url;
				} else {
					itemText = "";
				}	// end if
			}
		}
		// The built text is the single argument of the listening_to format string.
		return getString(R.string.listening_to, itemText);
	}

    /**
     * requestCode is both the permission request code and the menu group: 1 is ringtone, 2 is
     * notification, 3 is alarm. trackIndex carries the track position passed from
     * onContextItemSelected. Both are stored first, because a grant may arrive later in
     * onRequestPermissionsResult.
     */
    private void checkRingtonePermission(int requestCode, int trackIndex)
    {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
        // Without storage write permission, either a rationale dialog comes first (when the system
        // says one is due) or the request goes out directly; the result returns to
        // onRequestPermissionsResult with requestCode as its code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
           	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               	showConfirmDialog(getString(R.string.file_save_permission_request),
               		new DialogInterface.OnClickListener()
                       {
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
                           	// showConfirmDialog gives this listener to both buttons, so the id
                           	// decides: OK asks the system, and any other id drops the pending
                           	// request.
                           	switch (id) {
                               	case DialogInterface.BUTTON_NEGATIVE:
                               		pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
                               		break;
                               	case DialogInterface.BUTTON_POSITIVE:
                                		// Uses the stored code, which equals the requestCode given
                                		// to this call.
                                		ActivityCompat.requestPermissions(Audio573387.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                		break;
                               	default:
                               		pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
                               		break;
                           	}   // end switch
                       	}   // end onClick()
                   	},
               		new DialogInterface.OnCancelListener()
                   	{
						@Override
                   		public final void onCancel(DialogInterface dialog)
                   		{
                   			pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
                   		}   // end onCancel()
                   	});
           	} else {
           		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
           	}
           	return; // this flow will continue in the callback
        }	// end if
        
        // Permission is already there: codes 1, 2 and 3 map to ringtone, notification and alarm
        // sounds.
        switch (requestCode) {	// permission is already granted
    		case 1:
				setRingtoneOf(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
      			setRingtoneOf(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      			break;
			case 3:
				setRingtoneOf(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
    	}       // end switch
    	// Cleared even for a code outside 1 to 3, which does nothing.
    	pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
    }   // end checkRingtonePermission()
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
    	// The result carries no row, so the stored pendingTrackIndex says which track to use. An
    	// empty grantResults array means the request was interrupted, and nothing is set. Pending
    	// values are cleared for every code, including those passed on to super.
    	switch (requestCode) {
    		case 1:
    			// If request is cancelled, the result arrays are empty.
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        		}
        		break;
        	case 2:
    			// If request is cancelled, the result arrays are empty.
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		}
        		break;
			case 3:
				// If request is cancelled, the result arrays are empty.
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        		}
        		break;
        	default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
    	}       // end switch
    	pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}	// end onRequestPermissionsResult()

	/**
	 * Checks, in this order, mounted external storage, a playlist, a valid index with an item, a
	 * track that is not a live stream and, for the ringtone type only, phone service. The first
	 * failure shows a toast and returns; otherwise SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneOf(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}	// end setRingtoneOf()
	
	/**
	 * Stores the code and row, then asks the user before opening the system screen for settings
	 * write access. OK opens it with request code 50, and onActivityResult continues the ringtone
	 * flow from the stored values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
				{
					switch (id) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the system screen open on this app's own
                            // entry.
                            permissionIntent.setData(Uri.parse("package:com.bravetra.faycelsghir"));
                            startActivityForResult(permissionIntent, 50);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}   // end switch
				}	// end onClick()
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}	// end onCancel()
			});
    }   // end requestWriteSettingsPermission()

	/**
	 * Below Build.VERSION_CODES.M there is no runtime grant to check, so writing settings counts
	 * as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			result = Settings.System.canWrite(this);
		}
		return result;
	}	// end canWriteSettings()
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code requestWriteSettingsPermission used. A grant continues with the storage
		// permission check only when both pending values are still set; a refusal clears them.
		if (requestCode == 50) {     // result of returning from WRITE_SETTINGS request
			if (canWriteSettings()) {   // permission was granted
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					checkRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {                    // permission was denied
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}   // end if
		// Runs for every code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}	// end onActivityResult()

	private static String getAnalyticsEventName()
	{
		// Lower-cases "Audio" and adds "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes the "material" key along with this activity to the shared helper.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio573387_activity_title);
	}

	/**
	 * Maps a RingtoneManager type to the name shown in toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three sound types from the menu.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * expires is a maximum age in milliseconds. onCreate passes one day, or 0 when a
	 * track-info dialog is being restored.
	 */
	private void loadPlaylist(long expires)
	{
		Intent loadIntent = new Intent("com.example.player.Audio573387.PlaylistManager.action.LOAD", null, this, Audio573387_PlaylistManager.class);
		loadIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio573387_playlist.json");
		loadIntent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", expires);
		startService(loadIntent);
	}
	
	/**
	 * The SAVE intent carries only the file name; the list to save is handed over through the
	 * manager's static current playlist, which is set just before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.example.player.Audio573387.PlaylistManager.action.SAVE", null, this, Audio573387_PlaylistManager.class);
		saveIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio573387_playlist.json");
		Audio573387_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Seeds the manager with a playlist built for this screen's path and saved modes, then asks it
	 * to fill the list from the four resource arrays and save it to the JSON file. The result
	 * returns as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.example.player.Audio573387.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573387_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio573387.this);
		builder.path = "Audio573387/playlist_1013396_869645_573387";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio573387_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573387_track_files);
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573387_track_titles);
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573387_track_descriptions);
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573387_track_types);
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio573387_playlist.json");
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an expansion error stops it.
		startRefreshAnimation();
	}   // end expandPlaylist()
	
	/**
	 * Creates the adapter on the first call and later only swaps its playlist; then starts a cache
	 * sync, scrolls to the saved first visible row and settles any pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(Audio573387.this, this, this, playlist, R.layout.audio_list_row_audio573387);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// A sync needs the cache service; without it, the cache connection starts one once it
		// binds.
		if (cacheService != null) startCacheSync();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is the first fully visible row stored by savePlaybackState; 0 when nothing
			// was stored.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			boolean currentPlaylist = false;
			// An explicit track plays only if the service is stopped, or paused on another list,
			// so a paused matching list is left to resume. Example: autoPlayTrack 2 with a stopped
			// service starts track 2. The index is cleared either way.
			if (autoPlayTrack >= 0) {
				currentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				currentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) playTrack(0);
			}
			// Reached only with a service and a playlist; otherwise the pending autoplay waits for
			// onServiceConnected.
			autoPlayPending = false;
		}	// end if
	}	// end refreshList()

// These methods helps to get the preferences
	private SharedPreferences getPrefs()
	{
		// Repeat and shuffle modes live in this named file, opened with MODE_PRIVATE. The
		// list position goes in the activity's own getPreferences file instead.
		return getSharedPreferences("com.bravetra.faycelsghir.AudioActivity", MODE_PRIVATE);
	}
    
    /**
     * Reads the saved mode, with OFF when none is stored. valueOf throws for a stored name that is
     * not a RepeatMode constant and never returns null, so the fallback chain below runs only when
     * getPrefs gives null.
     */
    private RepeatMode loadRepeatMode()
    {
    	RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
    }

    /**
     * Same scheme as loadRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL when none is
     * stored.
     */
    private PlaylistMode loadShuffleMode()
    {
    	PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
    }
// end of preferences

    private boolean isServicePlaying()
	{
		// True while the service holds a list matching this screen's, whatever its state,
		// including paused or stopped.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Stores into the activity's own preferences the first fully visible row (0 when none is fully
	 * visible), which refreshList scrolls back to, plus the list's player state and current index.
	 * Nothing is saved before the layout manager exists. commit writes synchronously, so the
	 * values are on disk before this returns.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Brings a newly loaded list into line with the service. If the service's list is neither
	 * identical to the shown list nor a match for the loaded one, nothing changes and the service
	 * keeps its own. Otherwise the service's current track is found in the loaded list and made
	 * current, the loaded list takes the service's player state, and the service gets the loaded
	 * list.
	 */
	private void mergePlaylist(Playlist loadedPlaylist)
	{
		if (audioService == null || loadedPlaylist == null) return;
		Playlist currentServicePlaylist = audioService.getPlaylist();
		if (currentServicePlaylist != null) {
			Playlist.ensureLoaded();
			if (!currentServicePlaylist.isIdentical(playlist)) {
				if (!currentServicePlaylist.matches(loadedPlaylist)) return;
				// get current index from service playlist
				int currentIndexInService = currentServicePlaylist.getCurrentIndex();
				
				// now check if it's the same as the item that's playing in service
				if (currentIndexInService != -1 && 
					AudioItem.areSame(currentServicePlaylist.getItem(currentIndexInService), audioService.getCurrentItem())) {
					// The service's index is kept when it still points at the item the service is
					// playing.
					; // do nothing
				} else {	// if current item may have changed, try to get in sync with service
					// Example: the service's index 4 now holds a different item and the playing
					// item sits at 7 in the loaded list; indexOf, or else indexOfUrl, gives 7. If
					// neither finds it, -1 fails isValidIndex below and the loaded list keeps its
					// own index.
					int newCurrentIndex = -1;
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// try to find item by object reference
						newCurrentIndex = loadedPlaylist.indexOf(currentItem);
						// if object reference didn't work, try to find same file or video
						if (newCurrentIndex == -1) newCurrentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
					}
					currentIndexInService = newCurrentIndex;
				}	// end if
				if (loadedPlaylist.isValidIndex(currentIndexInService)) {	// keep the service's current item if it is valid here
					loadedPlaylist.setCurrentIndex(currentIndexInService);
				}   // end if
			}   // end if
			// update loaded playlist's player state to that of service
			loadedPlaylist.playerState = audioService.getState();
		}	// end if
		// A service with no list also ends up here and gets the loaded list, from offset 0.
		audioService.setPlaylist(loadedPlaylist);
		audioService.startOffset = 0;
	}	// end mergePlaylist()

	/**
	 * Expands the refresh action view as the busy sign; before the menu exists it only records the
	 * wish, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressPending = false;
	}
	
	/**
	 * Polls the service position once a second while it plays, updating bar and time. It stops
	 * rescheduling itself as soon as the service is not playing, and refreshPlaybackUi starts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
    	public void run()
    	{
    		if (audioService == null) return;
    		if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// -1 means the position is unknown; the text shows 0:00.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private void setCurrentTimeText(String text)
	{
		// The view is looked up on first use and kept; onStop does not clear this one.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetProgress()
	{
		// Looked up again when onStop dropped the cached bar.
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void stopTitleBlink()
	{
		// Does nothing until the time view has been looked up at least once.
		if (titleBlinkTimer != null && currentTimeView != null) {
			titleBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the position as current in this list; then, if the adapter has an item there and the
	 * service is known, gives the service this list and sends its play action with the index.
	 * Without the service only the current index moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = adapter.getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;
			// Not bound yet: the bind uses the same play intent, and onServiceConnected redraws;
			// when bound, the controls are redrawn now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}	// end if
	}	// end playTrack
	
	private void setTrackTitle(String title)
	{
		// Recorded even when no title view exists yet, so later checks and the saved state see it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) titleView.setText(title);
	}
    
	/**
	 * Redraws every control from the service. With no service or another list playing, everything
	 * is reset to zero and no_track and the bar is disabled. Otherwise the bar range is the track
	 * length, position and total time are filled in, polling starts while playing, and the play
	 * buttons follow the service.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up fresh each time, because onStop drops the cached bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// Only set the title from the service when no title is shown yet
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String positionText = "0:00";
				int position = audioService.getCurrentPosition();
				// -1 means the position is unknown; the bar and text then show the start.
				if (position != -1) {
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(positionText);
				int duration = audioService.getDuration();
				positionText = "0:00";
				// A duration of -1 shows 0:00 as the total.
				if (duration != -1) {
					positionText = TimeFormatter.format(duration);
				}
				setTotalTimeText(positionText);
				// The first poll comes one second later and keeps going only while playing.
				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			} else {
				seekBar.setProgress(0);
			}   // end if
			// A new listener is set on each refresh. The time text follows any user drag, but the
			// seek reaches the service only when this screen's list is the one playing.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
				// Seek as soon as the user moves the bar
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null) {
						if (isServicePlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}   // end if
				} 
 
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			updatePlayButtons(audioService.isPlaying());
		}	// end if
	}   // end refreshPlaybackUi()
	
	/**
	 * Used until applyThemeColors sets them from the toolbar theme or a swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	
	/**
	 * color -1 takes the accent from the toolbar theme's control color; any other value is used as
	 * given. iconColor, the off-state tint for the shuffle and repeat indicators, is
	 * ThemeUtils.getInactiveColor of the accent when a toolbar theme exists, else the accent
	 * itself. The buttons, time texts, title and indicators are then tinted.
	 */
	private void applyThemeColors(int color)
	{
		int toolbarTheme = 0;
		
		// With -1 and no toolbar theme, accentColor keeps its previous value.
		if (color == -1) {
        	toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        	if (toolbarTheme != 0) {
        		accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
        	}
        } else {
        	accentColor = color;
        }
        iconColor = accentColor;
        
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
        	iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
 		}
 		
        ImageView controlButton = (ImageView)findViewById(R.id.play);
		if (controlButton != null) {
        	controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView)findViewById(R.id.pause);
		if (controlButton != null) {
        	controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		
		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(accentColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
        	prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
        	nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
        	shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
        	repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTrackTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTrackTimeText != null) {
			totalTrackTimeText.setTextColor(accentColor);
		}
	}
	
	private void updatePlayButtons(boolean isPlaying)
	{
		// Shows pause instead of play only when asked to and this screen's list is the service's;
		// when both buttons exist exactly one is visible.
		boolean playing = (isPlaying && isServicePlaying());
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}   // end updatePlayButtons()

	private void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageButton modeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (modeButton != null) {
			// Accent tint marks shuffle on and the icon color marks it off; the SHUFFLE case keeps
			// the current drawable.
			switch (mode) {
				case SEQUENTIAL:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
        			modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		        	break;
				default:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			modeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}   // end switch
		}	// end if
	}	// end updateShuffleIndicator

	/**
	 * Applies the mode to this list first, reshuffling it and redrawing rows when turning shuffle
	 * on; then to the service's list, which is reshuffled only when its order differs from this
	 * list's. The mode is saved under PLAYLIST_MODE, which loadShuffleMode reads, and the toast
	 * shows only for a non-empty message.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}	// end setShuffleMode()

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView modeButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (modeButton != null) {
			// Repeat-one has its own icon; ALL_TRACKS and ONE_TRACK take the accent tint and OFF
			// the icon color.
			switch (mode) {
				case ALL_TRACKS:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        			modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			modeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        			modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			modeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}   // end switch
		}	// end if
	}	// end updateRepeatIndicator

	/**
	 * Updates the service, then this list, the indicator and the REPEAT_MODE preference; menu
	 * choices pass a null message so no toast appears.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}	// end setRepeatMode()

	/**
	 * Both buttons share okListener, which tells them apart by the id argument, BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE; cancelListener covers the back key and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}   // end showConfirmDialog()

	private void showToast(String message)
	{
		// A null or empty message shows nothing; otherwise the one kept toast gets the new text.
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}	// end if
		}
	}	// end showToast()

	/**
	 * Clears the lookup state first, so a later cancel of dialog 3 does nothing. On the main
	 * thread it then swaps the wait dialog for dialog 2, filled from the item and metadata and
	 * scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo metadata)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				populateTrackInfo(item, metadata);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isUrlChanged(item.url);
			}
		});
	}	// end showTrackInfo()

	void showTrackInfo(AudioItem item, DownloadResult result)
	{
		// Only the result's track info is shown.
		showTrackInfo(item, result.trackInfo);
	}

	/**
	 * Ends the lookup, as showTrackInfo does, so a cancel of the progress dialog no longer
	 * cancels it.
	 */
	static void endTrackInfoLookup(Audio573387 audio)
	{
		audio.infoTask = null;
		audio.trackInfoItem = null;
	}

	/**
	 * The new info opens at its top.
	 */
	static void resetTrackInfoScroll(Audio573387 audio)
	{
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Dialog 2 is built again on showDialog(2), and onPrepareDialog binds the fields into it.
	 */
	static void removeTrackInfoDialog(Audio573387 audio)
	{
		audio.removeDialog(2);
	}

	/**
	 * Fills the fields that onPrepareDialog shows. With metadata, the song title goes two line
	 * breaks below the item title, and the stream block lists online status, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
	 * cleared, so those sections stay hidden.
	 */
	private void populateTrackInfo(AudioItem item, TrackInfo metadata)
	{
		String newLine = System.getProperty("line.separator");
		String onlineText = "";
		String currentListenersText = "";
		String peakListenersText = "";
		String maxListenersText = "";
		String bitrateText = "";

		// Compared by reference with the object TrackInfo.empty() returns.
		if (metadata != null && metadata != TrackInfo.empty()) {
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
			// Any non-zero streamStatus counts as online.
			onlineText = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			currentListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
			trackInfoShoutcast = onlineText + newLine + currentListenersText + newLine +
				peakListenersText + newLine + maxListenersText + newLine + bitrateText;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}	// end if
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}	// end populateTrackInfo()

	/**
	 * Handles the transport buttons. Play gives the service this list and starts its current index
	 * (0 without a list). Previous and next go to the service only while it plays this list;
	 * otherwise they just move this list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) trackIndex = playlist.getCurrentIndex();
				serviceIntent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isServicePlaying()) {
				String prevAction = audioService.getPrevAction();
				Intent prevIntent = new Intent(prevAction, null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio573387.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlaying()) {
				String nextAction = audioService.getNextAction();
				Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio573387.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle based on the saved mode, not the list's
			// field.
			PlaylistMode currentMode = loadShuffleMode();
			if (currentMode == PlaylistMode.SEQUENTIAL) setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			RepeatMode currentMode = loadRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its toast.
			switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}	// end onClick()

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing as an action, the item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (shareActionEnabled) {
        	MenuItem shareMenuItem = menu.findItem(R.id.share);
        	if (shareMenuItem != null) {
        		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (shareMenuItem != null) {
        			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        		}	// end if
        	}	// end if
        } else {
        	menu.removeItem(R.id.share);
        }	// end if
        // The refresh item stays only for an expandable list, and a start requested before the
        // menu existed runs now.
        if (needRefresh) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (startProgressPending) startRefreshAnimation();
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		RepeatMode repeatMode;
		PlaylistMode playMode;
		final int id = item.getItemId();
		boolean handled = false;

		switch (id) {
			// Scroll position and track are saved before rebuilding, so refreshList can scroll
			// back afterwards.
			case R.id.refresh:
				handled = true;
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				// Repeat choices need a playlist; without one they count as unhandled.
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				playMode = PlaylistMode.SEQUENTIAL;
				setShuffleMode(playMode, null);
				break;
			case R.id.shuffle_mode_on:
				playMode = PlaylistMode.SHUFFLE;
				setShuffleMode(playMode, null);
				break;
			case R.id.share:
				handled = true;
				String share = "";
				// Prefers the service's now-playing text and its item's shareable url, then the
				// current item of this list, then the app label. Example: text N and a shareable
				// url U give the listening_to text for N, a space, then U.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (share.length() > 0) share += " ";
						share += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					share = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (share.length() == 0) {
					share = getString(R.string.listening_to, AppInfo.getLabel(this, defaultTitleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(intent);
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				// An offset of 0 puts the current row at the top of the list.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(Audio573387.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
		}   // end switch

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}	// end if
        return true;
	}	// end onOptionsItemSelected()

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
    }	// end onItemClick()
  	
	/**
	 * Each entry's group id picks the action, and its item id carries the row position that
	 * onContextItemSelected reads back. The ringtone entry needs phone service, and the info entry
	 * a real item at that row.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); 
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); 
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}	// end if
	}	// end onCreateItemContextMenu

	/**
	 * The item id is the row position; -1 goes to super. Groups 1 to 3 set sound types, through
	 * the settings grant when needed; 4 shares, 6 opens the info wait dialog, and 11 to 19 handle
	 * playback, downloads and cached files. Most cases return straight away; only 14, 15 and a
	 * started download-and-play reach the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		AudioItem selectedItem = null;
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String share = buildNowPlayingText(selectedItem);
							if (share.length() == 0) {
								share = getString(R.string.listening_to, AppInfo.getLabel(this, defaultTitleId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, share);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			case 6:	// track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						// showDialog(3) runs onPrepareDialog, which starts the lookup for
						// trackInfoItem.
						showDialog(3);
					}
				}
				return true;
			case 16:	// pause
				// Acts only on the current row of the list the service is playing; other rows are
				// ignored.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}	// end if
				return true;
			case 17:	// stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}	// end if
				return true;
			// Clears saved progress for the row. When it is the service's current track the
			// service also seeks to 0; rows are redrawn only if something changed.
			case 18:	// reset
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						refresh = true;
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(index), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(index), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 11:   // download and play audio
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so a new
						// one does not match and reuse an earlier one that differs only in extras.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String trackTitle = selectedItem.title;
			
						// create a PendingIntent to start AudioService and play a track
						Intent serviceIntent = new Intent("com.bravetra.faycelsghir.audio.action.PLAY", null, this, AudioService.class);
						// The play intent names the row, the playlist id, the manager's action
						// prefix and the title, and carries a PendingIntent that loads the
						// playlist file.
						serviceIntent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						serviceIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_MANAGER_PREFIX", Audio573387_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							serviceIntent.putExtra("com.bravetra.faycelsghir.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio573387_PlaylistManager.createLoadIntent(this, "Audio573387_playlist.json");
						serviceIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent actionIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (actionIntent != null) {
							// A bound cache service takes the request directly; otherwise the
							// service is started with an intent that carries the same autoplay
							// PendingIntent.
							if (cacheService != null) {
								cacheService.downloadItem(selectedItem.url, false, true, actionIntent);
							} else {
								// Otherwise start the cache service to download the item
								Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.player.extra.FROM_URI", selectedItem.url);
								downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", actionIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						break;
					}	// end if
				}   // end if
				return true;
			case 12:   // download audio
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// if the cache service is running, use it; otherwise, start it
						if (cacheService != null) {
							cacheService.download(selectedItem.url);
						} else {
							Intent cacheServiceIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.example.player.extra.FROM_URI", selectedItem.url);
							cacheServiceIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
						return true;
					}   // end if
				}   // end if
				return true;
			case 13:
				// Cancelling needs the bound service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.url);
					}
				}   // end if
				return true;
			case 14:
			case 15:
				// Both groups simply play the row.
				playTrack(index);
				break;
			case 19:   // delete cached audio file
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// Deletes through the bound service, or by starting the service with a
						// DELETE intent.
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.url);
						} else {
							Intent cacheServiceIntent = new Intent("com.example.player.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.example.player.extra.FROM_URI", selectedItem.url);
							startService(cacheServiceIntent);
						}
						return true;
					}   // end if
				}   // end if
				return true;

			default:
				return super.onContextItemSelected(item);
		}   // end switch

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
        return true;
	}	// end onContextItemSelected()

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds AudioService and AudioCacheService and registers the four receivers, each only if not
	 * already done, then draws the controls from whatever is known. playerType is read first.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START action with BIND_AUTO_CREATE creates the playback service if it is not
			// running.
			Intent serviceIntent = new Intent("com.bravetra.faycelsghir.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}	// end if
		if (!cacheServiceBound) {
			// bindService's return value becomes the flag, so a failed bind is tried again on the
			// next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravetra.faycelsghir.broadcast.STATE_CHANGED");
			filter.addAction("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravetra.faycelsghir.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravetra.faycelsghir.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}	// end if

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.example.player.Audio573387.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.example.player.Audio573387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.example.player.Audio573387.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.example.player.Audio573387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.example.player.Audio573387.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}	// end if

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.example.player.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Runs before any service connects, so the controls first show the reset state.
		refreshPlaybackUi();
	}	// end onStart()
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Check status in case playlist was updated in background
		if (playlistExpandable) {
			// Only expandable lists ask the manager: an EXPANDED status expands again, and a SAVED
			// one reloads the file if it is at most a day old.
			AdManager.refresh();
			PlaylistStatus status = Audio573387_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}	// end if
	}	// end onRestart()

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and track each time the screen loses focus.
		savePlaybackState();
		pausedForRetain = false;
	}

	@Override
	protected void onStop()
	{
		 // Mirrors onStart: saves the list unless the manager is busy, cancels the sync, unbinds
		 // both services and drops all four receivers. The cached titleView and seekBar are
		 // cleared so the next start looks them up again.
		 super.onStop();

		// Save playlist before exiting, if we can
		if (playlistExpandable && !Audio573387_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// A bind still in progress is released too, so no connection outlives the stop.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}	// end if
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}	// end if
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}	// end onStop()

	@Override
	protected void onDestroy()
	{
		// Stops the blinker and cancels any lookup, so no callback touches this activity after it
		// is gone.
		stopTitleBlink();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping state; onPause sets it back to false.
		pausedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog 2 is the track-info view, inflated on each creation and kept in trackInfoView for
	 * onPrepareDialog; OK or cancel clears showingTrackInfo so it is not shown again after
	 * recreation. Dialog 3 is an indeterminate wait whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progress;
		AlertDialog.Builder builder;
		switch (id) {
			case 2:	// track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}   // end onClick()
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}   // end onCancel()
					});
				dialog = builder.create();
				return dialog;

			case 3:	// waiting for track info
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg)
					{
						if (Audio573387.this.infoTask != null) {
							Audio573387.this.infoTask.cancel(true);
							Audio573387.this.infoTask = null;
							Audio573387.this.trackInfoItem = null;
							// Removed so the next showDialog(3) builds it fresh.
							removeDialog(3);
						}
					}	// end onCancel()
				});
				dialog = progress;
				return dialog;

			default:
				return super.onCreateDialog(id);
		}	// end switch
	}	// end onCreateDialog()

	/**
	 * Case 2 fills each section of the info view and hides a section's heading, rule and text when
	 * its field is empty. Case 3 starts the lookup for trackInfoItem: stream info through
	 * TrackDownloader, asset tags through AssetTagTask and other files through UrlTagTask; with no
	 * item, dialog 3 removes itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		View dialogView;
		View lineView;
		TextView textView;
		ScrollView scrollView;
		final AudioItem item;

		switch (id) {
			case 2:	// track info
				// Nothing is filled unless the info is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null) break;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				dialogView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (dialogView != null) dialogView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dialogView != null) dialogView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				dialogView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (dialogView != null) dialogView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dialogView != null) dialogView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				dialogView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (dialogView != null) dialogView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dialogView != null) dialogView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				dialogView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (dialogView != null) dialogView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dialogView != null) dialogView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				dialogView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (dialogView != null) dialogView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after layout, when the description's height is
							// known.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}	// end if
				} else {
					if (dialogView != null) dialogView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}	// end if
				break;
				
			case 3:	// waiting for track info
				if (trackInfoItem != null) {
					item = trackInfoItem;
					if (item.type.isLiveStream()) {	// live stream
						// A stream whose info failed before (its uri is in lastFailedUrl) gets
						// empty info at once instead of a new request.
						if (isUrlChanged(item.url)) {
							// The lookup result goes to HtmlFetchCallback, which has both this
							// activity and the item.
							trackInfoItem = item;

							TrackDownloader loader = new TrackDownloader(new HtmlFetchCallback(this, item));
							infoTask = loader;
							loader.execute(new String[] { item.url });
						} else {
							// Posted so dialog 3 has finished preparing before
							// ShowTrackInfoRunnable runs.
							handler.post(new ShowTrackInfoRunnable(this, item));
						}	// end if
					} else {			// audio file
						trackInfoItem = item;
						final InfoListener infoListener = new Audio573387TrackInfoListener(this, item);
						// Audio files read tags either from an asset or from the url; both report
						// to the same InfoListener.
						if (item.isAsset()) {
							AssetTagTask assetTask = new AssetTagTask(infoListener);
							infoTask = assetTask;
							try {
								String uri = item.url;
								String folder = playlist != null ? playlist.folder : null;
								// Joins the playlist folder and the item url. Example: folder f
								// and url a.mp3 open f/a.mp3; without a folder just a.mp3.
								String name = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
								AssetFileDescriptor fd = getAssets().openFd(name);
								assetTask.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e) {
								// A missing asset ends the lookup and posts the error display
								// instead of leaving the wait dialog open.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio573387TrackInfoErrorRunnable(this));
								}
							}
						} else {
							UrlTagTask fetchTask = new UrlTagTask(infoListener);
							infoTask = fetchTask;
							fetchTask.execute(new String[] { item.url });
						}   // end if
					}   // end if
				} else {
					// No item means no lookup; the removal is posted so it runs after
					// onPrepareDialog returns.
					if (handler != null) {
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}   // end if
				}	// end if
				break;
			}	// end switch
		}	// end onPrepareDialog()

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the saved modes each time the menu is shown.
		MenuItem topItem = menu.findItem(R.id.shuffle_mode);
		MenuItem item;
		if (topItem != null) {
			SubMenu subMenu = topItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_off;
				PlaylistMode shuffleMode = loadShuffleMode();
				if (shuffleMode != PlaylistMode.SEQUENTIAL) id = R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}	// end if
		}	// end if

		topItem = menu.findItem(R.id.repeat_mode);
		if (topItem != null) {
			SubMenu subMenu = topItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}	// end if
		}	// end if

		return super.onPrepareOptionsMenu(menu);
	}	// end onPrepareOptionsMenu()

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}	// end onResume()

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle data)
	{
		super.onSaveInstanceState(data);
		// The item is saved only while a lookup is pending; onCreate then knows to restart it.
		if (trackInfoItem != null) data.putParcelable("GettingTrackInfo", trackInfoItem);
		data.putString("LastBad7Html", lastFailedUrl);
		data.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, and only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				data.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		data.putString("TrackInfoTitle", trackInfoTitle);
		data.putString("TrackInfoAlbum", trackInfoAlbum);
		data.putString("TrackInfoArtist", trackInfoArtist);
		data.putString("TrackInfoYear", trackInfoYear);
		data.putString("TrackInfoShoutcast", trackInfoShoutcast);
		data.putString("TrackInfoDescription", trackInfoDescription);
		// These keys are read back in onCreate to restore the refresh action and the title.
		data.putBoolean("StartProgressWhenActionReady", startProgressPending);
		data.putBoolean("NeedRefreshAction", needRefresh);
		data.putBoolean("PlaylistIsExpandable", playlistExpandable);
		data.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int lightColor)
	{
		// A swatch of -1 leaves the controls background unchanged; lightColor goes to
		// applyThemeColors, where -1 means the theme default.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(lightColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad loads into the same layout onCreate used.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Sets up views and listeners, restores saved state, then gets a playlist. If the manager is
	 * busy, its broadcast will bring one; if the list can be expanded it is loaded from file, up
	 * to a day old or fresh (0) when track info is being restored; otherwise it is built straight
	 * from the resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
	
		setToolbarTitle(R.string.Audio573387_activity_title);
		
		// The controls stub is swapped for the music_controls layout before any control is looked
		// up.
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id.
			musicStub.setInflatedId(ViewStub.NO_ID);
			View inflated = musicStub.inflate();
			if (inflated == null) musicStub.setVisibility(View.GONE);
		}	// end if
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes never resize the list view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = AppInfo.getDefault(this);
		}
		
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown before any service connects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}	// end if
		
		Intent intent = getIntent();
		// Autoplay is taken from the intent only on a fresh start, so a recreated screen does not
		// play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}	// end if
		autoPlayPending = false;
		
		if (Audio573387_PlaylistManager.isLoadingOrExpanding(Audio573387.this)) {
			// On a fresh start the flags are computed here; after recreation they come from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio573387_track_types, R.array.Audio573387_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio573387_PlaylistManager.isExpanding(Audio573387.this)) {
				// Shows the spinner if an expansion is already running.
				startRefreshAnimation();
			}
		} else {	// not loading or expanding
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573387_track_types, R.array.Audio573387_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio573387/playlist_1013396_869645_573387";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio573387_track_files, R.array.Audio573387_track_titles,
					R.array.Audio573387_track_descriptions, R.array.Audio573387_track_types);
				trackBuilder.expandMode = ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				
				// This direct build has no broadcast to wait for, so the list is shown at once.
				refreshList();
			}
		}	// end if

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
		
		WindowManager winMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = winMgr.getDefaultDisplay();
		// The rotation is recorded only when a display is available.
		if (display != null) lastRotation = display.getRotation();
		
		// Apply default theme colors
		applyThemeColors(-1);
	}
}
