/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome as an in-app broadcast. A loaded or expanded playlist is kept in a static
 * field, so later expand and save requests and other classes in the package work on it, and an
 * expand needs an earlier successful load. Each step records its status both in an instance field
 * and in private shared preferences, so static helpers can tell whether work is under way without
 * a service instance. Cancel requests are acted on in onStartCommand on the main thread, marking
 * the running loader or builder cancelled rather than waiting in the queue behind it.
 */
package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bravetra.faycelsghir.Playlist.PlaylistBuilder;
import com.bravetra.faycelsghir.Playlist.PlaylistLoader;
import com.bravetra.faycelsghir.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves <code>Playlist</code> objects.
 * The current status is kept as a <code>PlaylistStatus</code> in shared preferences,
 * and results are reported through local broadcasts.
 */
public class Audio573383_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name starts with this prefix, while the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.bravetra.faycelsghir.Audio573383.PlaylistManager.";
	}
	
	/**
	 * These actions are handled in onHandleIntent; ACTION_CANCEL is also handled in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers inside the app process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME =
			"com.bravetra.faycelsghir.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.bravetra.faycelsghir.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.bravetra.faycelsghir.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.bravetra.faycelsghir.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.bravetra.faycelsghir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.bravetra.faycelsghir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.bravetra.faycelsghir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.bravetra.faycelsghir.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.bravetra.faycelsghir.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms; it applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_AGE_MILLISECS = 24*60*60*1000; // 24 hours
	
	/**
	 * Static, so it outlives one request: load and expand write it on the worker thread, and
	 * expand and save read it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Reads preferences rather than the instance field, so callers without a service instance get
	 * the last recorded status, or UNKNOWN if none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.bravetra.faycelsghir.Audio573383.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio573383_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL and checked in onHandleIntent after the load and before the expand.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio573383_PlaylistManager() {
		super("Audio573383_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio573383_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * commit writes synchronously, so a static getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.bravetra.faycelsghir.Audio573383.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when loading is cancelled, fails, or the file is too old. After a cancel or
	 * loader error the status is ERROR_LOADING. Example: with a 24 h limit and a file written
	 * 25 h ago, elapsed is 90,000,000 ms, which is over 86,400,000, so the status is STALE. A
	 * modification time in the future gives a negative elapsed and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before read() runs, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAgeMillis 0, elapsed is forced to 0 and the file's timestamp is
					// never used.
					long elapsedMillis = (maxAgeMillis <= 0 ? 0 : (now-loader.timestamp));
					if (maxAgeMillis <= 0 ||
							(elapsedMillis >= 0 &&
							elapsedMillis <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent decides
						// whether to broadcast it.
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);	
					}
				} else
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING plus an
	 * error broadcast; only a completed write broadcasts SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so that onDestroy can see the save through the SAVING
			// status.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers must set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none may run before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a write in progress is not
		// interrupted by this.
		if (
				status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() ||
				loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() ||
				expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService runs onStartCommand at once on the main thread, so this flag reaches
			// the job that is running now; super still queues the intent, which onHandleIntent
			// then ignores.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();					
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					boolean broadcast = true;
					// A cancel wins even when loadPlaylist returned a playlist: the status becomes
					// CANCELLED_LOADING and no loaded broadcast is sent.
					if (cancelled ||
							loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						broadcast = false;
					}
					if (broadcast) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers can call getSharedPlaylist
								// as soon as they get the broadcast.
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, as left by
							// loadPlaylist, which tells receivers why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Reached when the intent has no filename or an empty one.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Without an earlier load or expand, source is null and the request ends in the
				// outer else branch.
				Playlist source = sharedPlaylist; // use playlist provided earlier
				if (source != null) {
					playlistId = source.id;
					// A resource id extra that is absent reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so save can be true;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = (
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the expander field so that a cancel in onStartCommand
								// or onDestroy can reach it while it builds.
								expander = new PlaylistBuilder(source.id, source.title);
								if (expander != null) {
									String[] trackFiles = resources.getStringArray(filesResId);
									String[] trackTitles = resources.getStringArray(titlesResId);
									String[] trackDescriptions =
											resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The builder starts from the source's files, titles,
									// descriptions, track types and owner, and addTracks adds the
									// resource arrays to them.
									expander.files = source.files;
									expander.titles = source.titles;
									expander.descriptions = source.descriptions;
									expander.trackTypes = source.trackTypes;
									expander.ownerClassName = source.ownerClassName;
									playlist = expander
											.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancel during the build takes precedence even if build returned a
					// playlist.
					if (
							expander != null &&
							expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the newly built playlist.
						AudioService.playlistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means later save and expand requests
							// use the expanded one.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or ERROR.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No shared playlist existed, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist here makes savePlaylist report ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled already in onStartCommand
			}
		}
	}
}
