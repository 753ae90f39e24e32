/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome by local broadcast and, for loads and expands, also to AudioService. A
 * load reads a file through PlaylistLoader and, if it is fresh enough, makes it the static
 * currentPlaylist. An expand appends tracks from resource string arrays to that playlist through
 * PlaylistBuilder and may then save it; a save writes currentPlaylist through a loader. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static readStatus
 * helpers can check progress from any context. A CANCEL intent is caught in onStartCommand so it
 * takes effect while earlier work is still running, flagging the active loader or builder.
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

public class Audio573386_PlaylistManager extends IntentService {
	public  static final String BASE_PREFIX="com.example.player.";
	public  static final String ACTION_PREFIX="com.example.player.Audio573386.PlaylistManager.";
	public  static final String ACTION_LOAD="com.example.player.Audio573386.PlaylistManager.action.LOAD";
	public  static final String ACTION_EXPAND="com.example.player.Audio573386.PlaylistManager.action.EXPAND";
	public  static final String ACTION_SAVE="com.example.player.Audio573386.PlaylistManager.action.SAVE";
	public  static final String ACTION_CANCEL="com.example.player.Audio573386.PlaylistManager.action.CANCEL";

	public  static final String BROADCAST_PREFIX=ACTION_PREFIX+"broadcast.";
	public  static final String BROADCAST_ERROR=BROADCAST_PREFIX+"ERROR";
	public  static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";

	public  static final String EXTRA_FILENAME=BASE_PREFIX+"PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_FILES_RES_ID=BASE_PREFIX+"PlaylistManager.extra.FILES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID=BASE_PREFIX+"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID=BASE_PREFIX+"PlaylistManager.extra.TITLES_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID=BASE_PREFIX+"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_PLAYLIST_ID=BASE_PREFIX+"PlaylistManager.extra.PLAYLIST_ID";
	public  static final String EXTRA_STATUS=BASE_PREFIX+"PlaylistManager.extra.STATUS";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING=BASE_PREFIX+"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public  static final String EXTRA_MAX_AGE_MILLISECS=BASE_PREFIX+"PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; mirrors the STATUS preference and is what the broadcasts
	 * report in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds whichever loader was created last, for reading in loadPlaylist or writing in
	 * savePlaylist, so cancelling affects only that most recent operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Shared by every instance and by callers through the static accessors; replaced on each
	 * successful load or expand, and the source that expand and save work from.
	 */
	private static Playlist currentPlaylist=null;
	public Audio573386_PlaylistManager(){
		super("Audio573386_PlaylistManager");
	}
	//static methods
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when no STATUS key has been
	 * stored; the preference file name must match the one in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus statusToReturn=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=contextWrapper.getSharedPreferences("com.example.player.Audio573386.PlaylistManager",Context.MODE_PRIVATE);
		if(prefs!=null){
			if(prefs.contains("STATUS")){
				String statusString=prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
				statusToReturn=PlaylistStatus.valueOf(statusString);
			}
		}
		return statusToReturn;
	}
	/**
	 * EXPANDING also counts as loading, so this stays true through both phases of making a
	 * playlist ready.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus status=readStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status=readStatus(contextWrapper);
		return (status==PlaylistStatus.EXPANDING);
	}
	/**
	 * True while the playlist is being changed or written (SAVING or EXPANDING) but not during a
	 * plain LOADING.
	 */
	static boolean isBusy(ContextWrapper contextWrapper){
		PlaylistStatus status=readStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING);
	}
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist=playlist;
	}
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	static Intent createLoadIntent(Context context,String filename){
		Intent intent=new Intent(ACTION_LOAD,null,context,Audio573386_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}
	
	//instance methods
	@Override
	public void onCreate(){
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it has to exist before
		// onHandleIntent runs.
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy(){
		// During a save the loader is the writer, so it is left running; only a pending or running
		// read is marked cancelled.
		if(status!=PlaylistStatus.SAVING){
			if(loader!=null&&(loader.isPending()||loader.isRunning())){
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander!=null&&(expander.isRunning()||expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent){
		if(intent!=null){
			String action=intent.getAction();
			// On success currentPlaylist becomes the loaded playlist and PLAYLIST_LOADED is sent;
			// when loadPlaylist returns null (stale, not found or read error), PLAYLIST_NOT_LOADED
			// carries the status that says why.
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale.
				long maxAgeMilliseconds=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
				if(filename!=null&&!"".equals(filename)){
					Playlist playlist=loadPlaylist(filename,maxAgeMilliseconds);
					// Cancellation is checked after the load returns, so a playlist read
					// successfully is still dropped and reported as an error once CANCEL has
					// arrived, even though loadPlaylist may already have passed it to
					// AudioService.
					if(cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}else{
						if(playlist==null){
							Intent notifyIntent=new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notifyIntent.putExtra(EXTRA_STATUS,status.name());
							notifyIntent.putExtra(EXTRA_FILENAME,filename);
							broadcastManager.sendBroadcast(notifyIntent);
						}else{
							if(playlist!=null){
								Intent notifyIntent=new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=playlist;
								notifyIntent.putExtra(EXTRA_FILENAME,filename);
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
								broadcastManager.sendBroadcast(notifyIntent);
							}
						}
					}	
				}else{
					// A null or empty filename skips the read entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot of the shared static, so a later setCurrentPlaylist does
				// not change which playlist is expanded partway through.
				Playlist toExpand=currentPlaylist;
				if(toExpand!=null){
					int filesResId=0,titlesResId=0,descResId=0,typeResId=0;
					String playlistId=toExpand.id;
					Playlist playlist=null;
					boolean shouldSaveAfterExpanding=false;
					String filename=null;
					filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					descResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					typeResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					filename=intent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expand is requested unless the filename is empty; a missing
					// one still passes, and savePlaylist rejects it with ERROR_SAVING.
					if(!"".equals(filename)){
						shouldSaveAfterExpanding=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					}
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,toExpand.id);
						return;
					}else if(toExpand!=null){
						Resources resources=getResources();
						if(resources!=null){
							expander=new Playlist.PlaylistBuilder(toExpand.id,toExpand.title);
							if(expander!=null){
								//load new arrays first
								String[] files=resources.getStringArray(filesResId);
								String[] titles=resources.getStringArray(titlesResId);
								String[] descriptions=resources.getStringArray(descResId);
								String[] trackTypes=resources.getStringArray(typeResId);
								//now copy the current playlist's arrays into expander
								expander.files=toExpand.files;
								expander.titles=toExpand.titles;
								expander.descriptions=toExpand.descriptions;
								expander.trackTypes=toExpand.trackTypes;
								expander.ownerClassName=toExpand.ownerClassName;
								//now add (and expand) the new items and build the new (expanded) playlist
								playlist=expander.addTracks(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					// A builder cancelled by CANCEL overrides a built result: the expanded
					// playlist is discarded, not broadcast and not saved.
					if(expander!=null&&expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}else{
						if(playlist==null){
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}else{
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded result.
							AudioService.playlistExpanded(playlist);
							if(playlist!=null){
								Intent notifyIntent=new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=playlist;
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
								broadcastManager.sendBroadcast(notifyIntent);
							}
							// The save runs after the EXPANDED broadcast, so listeners learn of
							// the expansion first and then receive SAVED or an error from
							// savePlaylist.
							if(shouldSaveAfterExpanding){
								savePlaylist(playlist,filename);
							}
						}
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist is; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				Playlist toSave=currentPlaylist;
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave,filename);
			}else if(ACTION_CANCEL.equals(action)){
				//cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent,int flags, int startId){
		if(intent!=null){
			String action=intent.getAction();
			// Intents are queued for one worker thread, but onStartCommand runs on the main
			// thread, so CANCEL is acted on here at once rather than waiting behind the work it is
			// meant to stop.
			if(ACTION_CANCEL.equals(action)){
				cancelled=true;
				if(loader!=null){
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander!=null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent,flags,startId);
	}
	//private instance methods
	private Playlist loadPlaylist(String filename,long maxAgeMilliseconds){
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		if(loader!=null){
			try{
				// The time is taken before the read, so the age is measured from when the request
				// started.
				long now=System.currentTimeMillis();
				loader.read(this,filename);
				if(!loader.isCancelled()&&!loader.hasFailed()){
					long age=now-loader.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped two days before
					// now has age 172,800,000 and becomes STALE, returning null; a timestamp later
					// than now gives a negative age and is also stale, while a max age of 0 or
					// less accepts any age.
					if(maxAgeMilliseconds<=0||(age>=0&&age<=maxAgeMilliseconds)){
						playlist=loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the caller checks for cancellation and
						// broadcasts.
						AudioService.playlistLoaded(playlist);
						//playlist itself will be broadcast by caller
					}else{
						setStatus(PlaylistStatus.STALE);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist,String filename){
		// A null playlist or a null or empty filename ends as ERROR_SAVING without any write.
		if(playlist==null||filename==null||"".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}else{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any read loader, so onDestroy and CANCEL now act on this writer.
			loader=new Playlist.PlaylistLoader(playlist);
			if(loader!=null){
				try{
					loader.write(this,filename);

					// Reached only when write returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent notifyIntent=new Intent();
					notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra(EXTRA_FILENAME,filename);
					broadcastManager.sendBroadcast(notifyIntent);
				}catch(IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}
	private void setStatus(PlaylistStatus newStatus){
		status=newStatus;
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		SharedPreferences prefs=getSharedPreferences("com.example.player.Audio573386.PlaylistManager",Context.MODE_PRIVATE);
		if(prefs!=null){
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null){
				String statusString=status.name();
				editor.putString("STATUS",statusString);
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename,String playlistId){
		Intent errorIntent=new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call, so every caller runs setStatus first, as
		// all callers here do.
		errorIntent.putExtra(EXTRA_STATUS,status.name());
		if(filename!=null){
			errorIntent.putExtra(EXTRA_FILENAME,filename);
		}
		if(playlistId!=null){
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
