/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can poll it through the
 * static getStatus helpers. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save then read, so a load or setCurrentPlaylist has to come before either.
 * Cancel requests are caught in onStartCommand on the main thread and reach the running job
 * through the volatile cancelled, loader and expander fields.
 */
package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573381_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.example.player.Audio573381.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.example.player.Audio573381.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.example.player.Audio573381.PlaylistManager.action.EXPAND"; 
	
	public static final String ACTION_CANCEL = "com.example.player.Audio573381.PlaylistManager.action.CANCEL"; 

	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audio573381.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audio573381.PlaylistManager.broadcast.PLAYLIST_SAVED"; 

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audio573381.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audio573381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = "com.example.player.Audio573381.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Common leading part of the ACTION and BROADCAST names above; getActionPrefix returns it.
	 */
	public static final String ACTION_PREFIX = "com.example.player.Audio573381.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	
	public static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID"; 

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.example.player.Audio573381.PlaylistManager";

	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
	 * broadcast put its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so it outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist = null;

	public Audio573381_PlaylistManager() {
		super("Audio573381_PlaylistManager");
	}


	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio573381_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the file through a new PlaylistLoader kept in the loader field so onStartCommand or
	 * onDestroy can cancel it; returns the playlist with status FRESH, or null with status
	 * ERROR_LOADING, STALE or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		PlaylistStatus error = null;
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);

				if (loader.isCancelled() || loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// a saved copy older than maxAge (or dated in the future) is not used
				final long age = now - loader.timestamp;
				// For example, a maxAge of 86,400,000 ms (one day) and a copy saved 90,000,000 ms
				// before now gives age > maxAge, so STALE; a maxAge of 0 skips the test.
				if (maxAge > 0L && (age < 0L || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				ret = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent broadcasts
				// it.
				AudioService.playlistLoaded(ret);
			}
			catch (FileNotFoundException e)
			{
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

			if (error != null)
			{
				setStatus(error);
			}
		}

		return ret;
	}


	/**
	 * Reads the persisted status, so any context can query it; gives UNKNOWN when nothing was
	 * stored, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{		
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}


	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes through a PlaylistLoader built from the playlist; a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING plus an error broadcast, success in SAVED
	 * plus BROADCAST_PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;

		if (playlist == null || filename == null || "".equals(filename))
		{
			error = true;
		}
		else
		{
			// Set before the write so onDestroy sees SAVING and leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent response = new Intent();
				response.setAction(BROADCAST_PLAYLIST_SAVED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(response);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				error = true;
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * commit() writes synchronously, so the new status is stored before the next step, and any
	 * broadcast sent after it, runs.
	 */
	private void setStatus(PlaylistStatus newStat)
	{
		status = newStat;	
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by EXTRA_STATUS, so setStatus must be called before this;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			response.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(response);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every handler sends its results through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, copies older than one day are rejected.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			Playlist loadedPlaylist = null;
			String error = null;

			if (fileName == null || "".equals(fileName))
			{
				// A missing or empty filename is reported as ERROR_LOADING through broadcastError,
				// not as not-loaded.
				error = BROADCAST_ERROR;
			}
			else
			{
				loadedPlaylist = loadPlaylist(fileName, maxAge);

				// Any cancellation, from the flag or from either worker, replaces the status
				// loadPlaylist set with CANCELLED_LOADING.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if (loadedPlaylist == null)
				{
					// Stale, missing or unreadable files end here; the broadcast's EXTRA_STATUS
					// tells which, since loadPlaylist already set it.
					error = BROADCAST_PLAYLIST_NOT_LOADED;
				}
			}

			if (error != null)
			{
				if (BROADCAST_PLAYLIST_NOT_LOADED.equals(error))
				{
					Intent response = new Intent();
					response.setAction(error);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(response);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else
			{
				if (loadedPlaylist != null)
				{
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					Audio573381_PlaylistManager.currentPlaylist = loadedPlaylist;
					response.putExtra(EXTRA_FILENAME, fileName);
					response.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(response);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the playlist left by the last load, expansion or
			// setCurrentPlaylist.
			Playlist playlist = Audio573381_PlaylistManager.currentPlaylist;
			Playlist ret = null;

			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				final String playlistId = playlist.id;
				ret = null;

				// Resource ids of the string arrays handed to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a filename other than the empty string;
				// the save goes to the filename from this intent.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					if (playlist != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							// The new playlist keeps the current one's id and title, and the lines
							// below copy its other metadata.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] description = resources.getStringArray(descResId);
								final String[] trackTypes = resources.getStringArray(typesResId);

								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								expander.ownerClassName = playlist.ownerClassName;

								ret = expander.addTracks(files, titles, description, trackTypes).build();
							}
						}
					}
				}

				// A cancel from onStartCommand or onDestroy during the build wins over a built
				// result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (ret != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(ret);
					if (ret != null)
					{
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a following ACTION_SAVE writes the
						// expanded playlist.
						Audio573381_PlaylistManager.currentPlaylist = ret;
						response.putExtra(EXTRA_PLAYLIST_ID, ret.id);
						broadcastManager.sendBroadcast(response);
					}
					if (save)
					{
						// Runs after the expanded broadcast, so the status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						savePlaylist(ret, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist the last load, expansion or setCurrentPlaylist left; null
			// leads to ERROR_SAVING.
			final Playlist playlist = Audio573381_PlaylistManager.currentPlaylist;
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
