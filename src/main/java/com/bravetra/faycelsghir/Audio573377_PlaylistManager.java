package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle Playlist-related tasks in background threads. Can be cancelled, even
 * while a Playlist is being expanded.
 */
public class Audio573377_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions share this prefix with the command actions.
	 */
	private static final String ACTIONPREFIX = "com.example.faycelsghir.Audio573377.PlaylistManager.";

	/** Prefix of the extras; unlike ACTIONPREFIX it has no "Audio573377." part. */
	private static final String EXTRAPREFIX = "com.example.faycelsghir.PlaylistManager.";

	/** Name of the shared preferences holding the status. */
	private static final String PREFERENCES_NAME = "com.example.faycelsghir.Audio573377.PlaylistManager";

	/** Required extra for LOAD/SAVE: the filename to load/save. */
	private static final String EXTRA_FILENAME = EXTRAPREFIX
			+ "extra.FILENAME";
	/**
	 * An action which reads a Playlist from a file and hands it to the
	 * AudioService. The EXTRA_MAX_AGE_MILLISECS number of milliseconds
	 * specifies the maximum acceptable age of the Playlist loaded. If the
	 * Playlist is older than that, it won't be used and the status becomes
	 * STALE.
	 * <p>
	 * This action will report ERROR_LOADING if the Intent doesn't have
	 * EXTRA_FILENAME defined. It will also report ERROR_LOADING if the
	 * playlist fails to load, or NOT_FOUND if the file doesn't exist.
	 */
	private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * An action which expands the current Playlist with the tracks given by
	 * the string array resources in the *_RES_ID extras.
	 */
	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * If set, save the expanded Playlist to EXTRA_FILENAME once it has been
	 * expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Cancels any loading or expanding in progress and stops the service.
	 */
	private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";

	/* BROADCAST INTENTS. */
	/* LOCAL BROADCASTS. */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * An error loading a playlist results in this broadcast being sent.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTIONPREFIX
			+ "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/* BROADCAST EXTRAS. */
	/* BROADCAST EXTRAS FOR LOCAL BROADCASTS. */
	public static final String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Set in onCreate(). Every result and error is sent only inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The status of loading/expanding/saving a playlist. It is also stored in
	 * the shared preferences so it can be read with getStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The Playlist currently in use, or null.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand() and onDestroy() write them on the main
	 * thread while onHandleIntent() reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio573377_PlaylistManager() {
		super("Audio573377_PlaylistManager");
	}

	/**
	 * Creates an Intent which loads the supplied Playlist, accepting any age.
	 * 
	 * @return A load Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0L accepts a Playlist of any age. Without the extra, onHandleIntent() would
		// apply its one-day default.
		Intent intent = new Intent(Audio573377_PlaylistManager.ACTION_LOAD, null,
				context, Audio573377_PlaylistManager.class);
		intent.putExtra(Audio573377_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio573377_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the Playlist from the given file. A non-positive allowable age
	 * accepts a Playlist of any age.
	 * 
	 * @return The loaded Playlist, or null if it's stale, wasn't loaded or
	 *         failed to load.
	 */
	private Playlist loadPlaylist(String filename, long allowableAgeMilliseconds) {
		Playlist playlist = null;
		// A new loader is made for each load, so a CANCEL reaches the loader that is running now.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long loadStartTimeMilliseconds = System.currentTimeMillis();
				this.loader.read(this, filename);

				// only use the result if loading was neither cancelled nor failed
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// The age is measured from when loading started. A Playlist saved after that
					// moment gives a negative age.
					long ageMilliseconds = loadStartTimeMilliseconds - this.loader.timestamp;

					// A positive limit rejects negative ages too. For example, with a limit of
					// 86,400,000 a Playlist saved 90,000,000 ms before the start is STALE.
					if (allowableAgeMilliseconds > 0
							&& (ageMilliseconds < 0 || ageMilliseconds > allowableAgeMilliseconds)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

	private static final String STATUS = "STATUS";

	/**
	 * Reads the status last persisted by setStatus(), so callers can check progress without the
	 * service instance. A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if
	 * the stored string isn't a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				Audio573377_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				returnValue = PlaylistStatus.valueOf(preferences.getString(
						STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnValue;
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	/**
	 * Returns true if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio573377_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio573377_PlaylistManager.getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio573377_PlaylistManager.getStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand may end with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running so a save in progress isn't
		// halted by destroy.
		if (this.status != PlaylistStatus.SAVING) {
			// try to halt the PlaylistLoader
			if (this.loader != null
					&& (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();

		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions; CANCEL is handled in
	 * onStartCommand().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio573377_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Audio573377_PlaylistManager.EXTRA_FILENAME);
				// read in the number of milliseconds the loaded playlist can be
				// old before its deemed stale
				long allowableMillis = intent
						.getLongExtra(
								Audio573377_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								1000 * 60 * 60 * 24);

				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, allowableMillis);
					// Cancellation is checked after the load and wins over a result. A cancelled
					// load never replaces currentPlaylist.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Audio573377_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this instance, which
							// IntentService stops once its queue is empty.
							Audio573377_PlaylistManager.currentPlaylist = newPlaylist;

							loadedIntent
									.putExtra(
											Audio573377_PlaylistManager.EXTRA_FILENAME,
											filename);
							loadedIntent.putExtra(
									Audio573377_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id);

							// announce that the Playlist has been loaded
							this.localBroadcastManager
									.sendBroadcast(loadedIntent);

						}

					} else {
						// the load action failed
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(Audio573377_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// This carries the status set inside loadPlaylist(): STALE, NOT_FOUND,
						// ERROR_LOADING or the LOADING set above.
						loadedIntent
								.putExtra(
										Audio573377_PlaylistManager.EXTRA_STATUS,
										this.status.name());
						loadedIntent
								.putExtra(
										Audio573377_PlaylistManager.EXTRA_FILENAME,
										filename);
						// announce that the Playlist wasn't loaded
						this.localBroadcastManager
								.sendBroadcast(loadedIntent);

					}
				}
				// otherwise nothing to load
				else {
					// the load action failed
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio573377_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio573377_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// A missing extra defaults to 0. getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							Audio573377_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Audio573377_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Audio573377_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							Audio573377_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(Audio573377_PlaylistManager.EXTRA_FILENAME);
					// A null filename also passes this test. savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(
									Audio573377_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false)) {
						saveAfterExpanding = true;
					}
					Playlist expandedPlaylist = null;
					// The cancelled flag stays set for this instance, so every EXPAND queued after
					// a CANCEL reports CANCELLED_EXPANDING.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The builder starts from the current id and title and copies the
								// remaining metadata, so the expanded Playlist keeps the same
								// identity.
								Playlist.PlaylistBuilder builder = this.expander;
								builder.author = playlist.author;
								builder.description = playlist.description;
								builder.version = playlist.version;
								builder.artwork = playlist.artwork;
								builder.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = builder.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, cancellation is checked after the build and wins over a
					// finished result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(Audio573377_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when expansion succeeds.
							Audio573377_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
									Audio573377_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							this.localBroadcastManager
									.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio573377_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio573377_PlaylistManager.currentPlaylist;
				String filename = intent
						.getStringExtra(Audio573377_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

			else if (Audio573377_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * onStartCommand() runs on the main thread as soon as an intent arrives, before earlier
	 * intents queued for onHandleIntent() have finished. CANCEL is acted on here for that reason.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Audio573377_PlaylistManager.ACTION_CANCEL.equals(intent
					.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// IntentService's own handling still queues the CANCEL intent. onHandleIntent()
				// ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces this.loader, so a later CANCEL targets the save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);

				this.setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent
						.setAction(Audio573377_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(
						Audio573377_PlaylistManager.EXTRA_FILENAME,
						filename);
				this.localBroadcastManager
						.sendBroadcast(savedIntent);
				// Returning here skips the error tail. An IOException falls through to it.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The status is kept in the field and in the shared preferences. commit() writes
	 * synchronously, so getStatus() sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(
				Audio573377_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Audio573377_PlaylistManager.STATUS,
						newStatus.name());
				editor.commit();
			}
		}
	}

	/*
	 * Announce that something went wrong while expanding/saving/loading
	 * Playlists.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The EXTRA_STATUS value comes from the current status, so callers must call setStatus()
		// before this.
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio573377_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio573377_PlaylistManager.EXTRA_STATUS,
				this.status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio573377_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					Audio573377_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(errorIntent);

	}

	/**
	 * Returns the Playlist currently held in memory, or null.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio573377_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio573377_PlaylistManager.currentPlaylist = newPlaylist;
	}

}
