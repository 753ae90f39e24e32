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
 * Loads, expands and saves playlists asynchronously
 * 
 */

public class Audio573374_PlaylistManager extends IntentService {

	/** Used with Intent actions to store the input filename. */
	private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	
	/** Used with Intent actions to store the playlist status. */
	private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
	
	/** Used with Intent actions to store the playlist ID. */
	private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Used with Intent actions to store the Files string array resource ID. */
	private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	
	/** Used with Intent actions to store the Titles string array resource ID. */
	private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Used with Intent actions to store the Descriptions string array resource ID. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Used with Intent actions to store the Track Types string array resource ID. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Used with Intent actions to store the playlist max age in milliseconds. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Used with Intent actions to store whether to save playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Sent out when the playlist is loaded. */ 
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** Sent out when the playlist is not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Sent out when the playlist is expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** Sent out when the playlist is saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/** Sent out when there is an error. */
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	/** Handle this intent action to load the playlist from a file. */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	
	/** Handle this intent action to expand the current playlist from string array resources. */
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	
	/** Handle this intent action to save the playlist to a file. */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	
	
	/** Handle this intent action to cancel this service. */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	
	/** The current playlist in this process. */
	private static Playlist currentPlaylist;
	
	/** Sends the local broadcasts of this service. */
	private LocalBroadcastManager broadcastManager;
	
	/** The loader to load the playlist from a file. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The expander to generate the playlist from string array resources. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/** Returns the prefix of the actions and broadcasts of this service. */
	public static String getPrefix() {
		// Action, broadcast and preferences names all derive from this prefix; the preferences
		// file drops the trailing dot, giving "com.example.player.Audio573374.PlaylistManager".
		return "com.example.player.Audio573374.PlaylistManager.";
	}

	
	/** 
	 * Sets the max age of the playlist and the filename to load
	 * as extras on the load intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio573374_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a load started from this intent
		// accepts a saved playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    
	/** Called when this is created. */
	@Override
	public void onCreate() {
		
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** Constructor. */
	public Audio573374_PlaylistManager() {
		// The name is given to the worker thread; IntentService handles queued intents one at a
		// time on it.
		super("Audio573374_PlaylistManager");
		
	}
	
	/** Cleans up and cancels the loading and expanding, if any. */
	@Override
	public void onDestroy() {
		
		// The loader is not cancelled while the status is saving.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null) {
				
				if ((loader.isPending()) || (loader.isRunning())) {
					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Only a pending or running expansion is cancelled; a finished one is left as it is.
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Sets state and starts the loading, expanding or saving, depending upon which action is attached to the Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is written first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
				// extra is absent; createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if ((filename == null) || ("".equals(filename))) {
					
					// Status is always set before broadcasting because broadcastError copies
					// status.name() into EXTRA_STATUS.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after loading returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if ((cancelled) || 
							((loader != null) && (loader.isCancelled())) || 
								((expander != null) && (expander.isCancelled()))) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						
						if (loadedPlaylist != null) {
							
							broadcastPlaylistLoaded(filename, loadedPlaylist);
							
						} else {
							
							// EXTRA_STATUS carries the reason left by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent loadFailedIntent = new Intent();
							loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
							loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadFailedIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// playlist during expansion.
				final Playlist playlist = currentPlaylist;
				
				if (playlist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept so error broadcasts after expansion can still name the playlist.
				final String playlistId = playlist.id;
				
				// Get the resource IDs of the string arrays used to expand from the intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// A missing ID reads as 0, which is not a valid resource, so getStringArray below
				// throws Resources.NotFoundException; callers must supply all four IDs.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the extra set; savePlaylist also
				// rejects a null filename.
				final boolean shouldSaveAfterExpanding = (!"".equals(filename)) && 
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;

					
				} else {
					
					if (playlist != null) {
						
						Resources resources = getResources();
						
						if (resources != null) {
							
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (expander != null) {
								
								// Get the string arrays using the resource IDs.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								
								// Set some more fields required to expand the loaded playlist.
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.ownerClassName = playlist.ownerClassName;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
				}
				
				// Checked after expand returns, so a cancel that arrives during expansion discards
				// its result here.
				if ((expander != null) && (expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				
				} else {
					
					if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						
						// This also makes the expanded playlist current before it is saved, so a
						// later ACTION_SAVE writes the expanded one.
						broadcastExpanded(expandedPlaylist);
						
						if (shouldSaveAfterExpanding) {
							
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current when this intent is handled; a null current playlist
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier intent is still being handled. The cancel intent is still queued by
	 * super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (loader != null) {
					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads the playlist from a file; if the saved playlist is fresh, returns 
	 * this playlist; if it is stale, returns null. The <code>PlaylistStatus</code> 
	 * is used to maintain the state of the loading.
	 *
	 * @param filename The name of the playlist file to load.
	 * @param maxAgeMillis The maximum age, in milliseconds, for the playlist. 
	 * If the saved playlist is older, null is returned.
	 * @return The successfully loaded playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Replaces any previous loader; onStartCommand and onDestroy see only the latest one.
		loader = new Playlist.PlaylistLoader();
		long timeNow;
		long ageMillis;
		Playlist loadedPlaylist = null;
	
		if (loader != null) {

			try {
		
				// Age is measured from the moment the load started, before the file is opened.
				timeNow = System.currentTimeMillis();
				loader.read(this, filename);
			
				if ((loader.isCancelled()) || (loader.hasFailed())) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				ageMillis = timeNow - loader.timestamp;
		
				// If maxAge is zero, ignore the age.
				if ((maxAgeMillis > 0) && 
						((ageMillis < 0) || (ageMillis > maxAgeMillis))) {

					// Example: with a max age of 86,400,000 ms, a playlist saved 90,000,000 ms ago
					// is STALE; a saved time in the future gives a negative age and is stale too.
					setStatus(PlaylistStatus.STALE);
	
				} else {

					// Only a fresh playlist is read; a stale one is never parsed.
					loadedPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Pass the loaded playlist to the audio service.
					AudioService.playlistLoaded(loadedPlaylist);
				}
	
			} catch (FileNotFoundException e) {

				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
	
			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/** Sets the current playlist to a specified playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * Gets the current loaded or expanded playlist of this process.
	 * The playlist may be null.
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	/** The playlist service status that other clients can query. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns the playlist service status that other 
	 * clients should call before binding to or invoking this service.
	 *
	 * @param contextWrapper The context to use to retrieve the playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){

		// Status is shared through preferences rather than the field, so callers without this
		// service instance can read it.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the prefix without its trailing dot.
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);

		if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS_KEY))) {

			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// setStatus writes only name() values.
			readStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	/**
	 * Returns true if this IntentService is in the process of expanding a playlist; 
	 * does not include the loading state.
	 *
	 * @param contextWrapper The context to use to retrieve the playlist status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper){

		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if this IntentService is in the process of loading or expanding a playlist; 
	 * does not include the saving state.
	 *
	 * @param contextWrapper The context to use to retrieve the playlist status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if this IntentService is in the process of saving or expanding a playlist; 
	 * does not include the loading state.
	 *
	 * @param contextWrapper The context to use to retrieve the playlist status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Saves a non-null playlist to a non-null and non-empty filename.
	 * 
	 * @param playlist The non-null playlist to save.
	 * @param filename The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			
			// Set again for the save-after-expand path, which arrives with status EXPANDED; while
			// SAVING, onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				
				return;
			}
			
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify that the playlist is saved.
				broadcastPlaylistSaved(filename);
				// Returning here skips the error tail below, which every other path reaches.
				return;
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** Updates the status and stores it in the shared preferences. */
	private void setStatus(PlaylistStatus newStatus) {
		
		// The field serves broadcasts from this instance; the preferences copy serves readStatus.
		status = newStatus;
		// The preferences file is named after the prefix without its trailing dot.
		final SharedPreferences sharedPreferences = getSharedPreferences(
			getPrefix().substring(0, getPrefix().length() - 1), 
				Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			
			final SharedPreferences.Editor editor = sharedPreferences.edit();
				
			if (editor != null) {
					
				editor.putString(STATUS_KEY, newStatus.name());
				// commit blocks until the value is written; every shown caller runs on the worker
				// thread.
				editor.commit();
			}
		}
	}
	
	/** The key used to store and retrieve the status. */
	private static final String STATUS_KEY = "STATUS";

	/** Broadcasts about a loaded playlist and makes it the current playlist. */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		Intent loadIntent = new Intent();
		loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before broadcasting so receivers that call getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
		broadcastManager.sendBroadcast(loadIntent);
	}
	
	/** Broadcasts about an expanded playlist and makes it the current playlist. */
	private void broadcastExpanded(Playlist expandedPlaylist) {

		Intent expandIntent = new Intent();
		expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before broadcasting so receivers that call getCurrentPlaylist see the expanded
		// playlist.
		currentPlaylist = expandedPlaylist;
		expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
		broadcastManager.sendBroadcast(expandIntent);
	}
	
	/** Broadcasts about an saved playlist; sets data as the filename. */
	private void broadcastPlaylistSaved(String filename) {

		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (filename != null) {

			saveIntent.putExtra(EXTRA_FILENAME, filename); 
		}
		broadcastManager.sendBroadcast(saveIntent);
	}
	
	/** Broadcasts about an error; sets data as the filename for errors in loading and playlist ID for expand errors. */
	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {

			errorIntent.putExtra(EXTRA_FILENAME, filename); 
		}
		if (playlistId != null) {

			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
