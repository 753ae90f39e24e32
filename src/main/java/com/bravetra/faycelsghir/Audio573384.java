/*
 * An Android activity that shows a list of audio tracks and plays them through a bound
 * AudioService, while a bound AudioCacheService keeps track of offline copies. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes all of it. When the
 * AudioService connects, the activity either hands it its Playlist or adopts the service's own
 * instance if the two match. From then on, service broadcasts drive the seek bar, title,
 * play/pause buttons and list rows. The playlist is either built directly from resource arrays or
 * loaded and expanded by a separate playlist manager service, whose result comes back as a
 * broadcast. Shuffle and repeat modes are stored in shared preferences, and ringtone-style actions
 * pass through write-settings and storage permission steps before a ringtone service is started.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * listener for the PlaylistAdapter it creates in refreshList.
 */
public class Audio573384 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Showing the
     * progress dialog (3) is what starts a track-info fetch in onPrepareDialog. The fetch result
     * is then shown in dialog 2.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen launched by
     * requestWriteSettingsPermission; onActivityResult matches on it to resume a pending set-as
     * request.
     */
    private static final int SETTINGS_WRITE_PERMISSION_REQUEST = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the track index. onCreateItemContextMenu adds only the track info, ringtone,
     * notification, alarm and share groups; the other groups are handled whenever a menu item
     * carries them.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARING = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUTOPLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_BUFFER = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE = 19;

    /**
     * Keys in getAudioPreferences that hold the enum name of the shuffle and repeat modes;
     * getShuffleMode and getRepeatMode read them back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String currentTitle;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels any previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved in onSaveInstanceState and reapplied
     * in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. setTrackInfo fills these fields, onCreate restores them
     * from saved state, and onPrepareDialog hides any section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved in instance state so that onCreate can treat a fetch as pending after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    CacheTask infoTask;
    /**
     * Live-stream URL compared by isDifferentFromLastBad; a stream whose URL equals it gets empty
     * info without a fetch. Declared volatile, so a write from any thread is visible to the
     * UI-thread reads here.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the track list comes from the playlist manager instead of being built directly. It
     * decides load-versus-build in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0; onCreate sets it to
     * false, and it is cleared once acted on.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The refresh menu action, or null when the menu has not been created or the action was
     * removed. progressPending records a progress request made before the item existed, and
     * needsActionRefresh decides whether onCreateOptionsMenu keeps the action at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needsActionRefresh;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it survives recreation through instance state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheConnectionHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills in AppInfo's default; the share fallbacks use it as the app label
     * id.
     */
    int appLabelId = -1;
    /**
     * Set-as request parked while a permission dialog or system screen is out: code 1 ringtone, 2
     * notification, 3 alarm, together with the track index. -1 means nothing is pending, and every
     * outcome path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values, replaced by applyThemeColors whenever a toolbar theme or system UI
     * colour is available.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and disconnect or unbind. bindingRequested
     * stops onStart from binding twice while a bind is still in flight, and onStop unbinds if
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase toggled by the blinker on each tick.
     */
    private boolean statusVisible = false;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and the fetch error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by whichever runs first with both a service and a playlist: onServiceConnected or
     * refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. It syncs the playlist between the activity and the service
     * and performs any autoplay that was requested before the service was available.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes from the binder's serviceRef; the null checks that follow also
            // cover a reference that yields null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Called before the playlist sync below, so the seek bar and title reflect whatever
            // the service was already doing.
            refreshPlaybackUi();

            // Update blinking status
            if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                startBlinkingStatus();
            }

            // The sync needs both sides. If the playlist has not loaded yet, the
            // PlaylistManagerReceiver handles the handover later through syncServicePlaylist.
            if((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
                {
                    // When the playlists match, the activity drops its own copy and uses the
                    // service's instance, so the current index and player state shown are the ones
                    // the service is using.
                    if(playlist.matches(audioServicePlaylist))
                    {
                        // The service already holds a matching playlist, so share its instance
                        playlist = audioServicePlaylist;
                        // A zero start offset and auto-resume off ensure that the next play
                        // command starts the chosen track from its beginning.
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter)trackList.getAdapter();
                        if(audioAdapter != null) audioAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else
                {
                    // The AudioService playlist has not been set - set it now
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }

                // Start AudioService from track index
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if(playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The indicators are read from preferences, so they are right even when no playlist
            // sync happened above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder. It selects the shared cache file, merges this activity's
     * older cache file into it, and then reconciles list states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // Calls are made in this order, so the sync below starts only after the merge call has
            // returned.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio573384_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheConnectionHandle = null;
        }
    };

    /**
     * Restarts the background reconciliation of cache states. Cancelling first keeps two tasks
     * from writing item states at the same time; the task reads fields directly from this
     * activity.
     */
    private void startCacheSync()
    {
        if(cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Each tick flips the current-time label between visible and invisible. startBlinkingStatus
     * runs it while playback is paused, and stopBlinkingStatus ends it with the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Self-rescheduling tick that moves the seek bar and the time label once a second. It stops
     * rescheduling as soon as the service stops playing, or immediately if the service reference
     * is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService == null) return;
            if(seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    // A position of -1 means none is known; ProgressBar clamps the value to its
                    // minimum, and the label shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Posting on the seek bar ties the callback to that view; refreshPlaybackUi starts
                // the chain again when playback resumes.
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text: the title followed by the non-empty album, artist and year in
     * brackets, then the URL when it is shareable. Example: title "Song", no album, artist "Ann",
     * year "1999" gives "Song (Ann, 1999)". With a shareable URL, a space and the item's URL
     * follow. With no title, the URL alone is used. The result is wrapped in the listening_to
     * string, even when it is empty.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningText = "";
        if(item != null)
        {
            String title = item.title;
            if((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumExists = ((album != null) && (album.length() > 0));
                boolean artistExists = ((artist != null) && (artist.length() > 0));
                boolean yearExists = ((year != null) && (year.length() > 0));

                if(albumExists || artistExists || yearExists)
                {
                    title += " (";

                    // The first field present opens the bracket list without a comma, and the rest
                    // follow with ", ". Example: album "A" and year "Y", with no artist, gives "
                    // (A, Y)".
                    if(albumExists)
                    {
                        title += album;
                        if(artistExists) title += ", " + artist;
                        if(yearExists) title += ", " + year;
                    }
                    else if(artistExists)
                    {
                        title += artist;
                        if(yearExists) title += ", " + year;
                    }
                    else if(yearExists)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if(item.hasShareableUrl())
                {
                    listeningText = ((title.length() > 0) ? title + " " : title) + item.url;
                }
                else
                {
                    listeningText = title;
                }
            }
            else
            {
                String uri = item.url;
                if((uri != null) && (uri.length() > 0))
                {
                    listeningText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Second step of a set-as request, after write-settings. If storage write is granted, it
     * applies the request right away. Otherwise it asks for the permission, explaining first when
     * Android says a rationale is due. Requests 1, 2 and 3 double as permission request codes, so
     * onRequestPermissionsResult knows which type to set.
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        // The request is parked before any dialog, because the rationale dialog and the permission
        // result arrive later and read these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the parked code, so the permission result carries the
                                // same 1 to 3 that started the request.
                                ActivityCompat.requestPermissions(Audio573384.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, dialogCancelListener);
                return;
            }

            // Returns without clearing the pending fields; onRequestPermissionsResult uses
            // pendingTrackIndex and clears both.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Maps the request code to a RingtoneManager type; any other code sets nothing and only
        // clears the pending request.
        switch(requestCode)
        {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, rejecting copies older
     * than maxAgeMillis. The answer arrives as PLAYLIST_LOADED, which installs the list, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.example.audioapp.Audio573384.PlaylistManager.action.LOAD", null, this, Audio573384_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio573384_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis); // 0 forces expanding
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream info. Example: item title "Radio"
     * with song title "Tune" gives "Radio", two line separators, then "Tune". The stream section
     * lists online status, current/unique, peak and maximum listeners, and bitrate, one per line.
     * Artist, album and year are always blanked here, so only title, stream info and description
     * can appear.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        String shoutcastInfo;
        // TrackInfo.empty() is compared by reference, so only that exact instance, or null, counts
        // as no stream info.
        if((trackInfo != null) && (trackInfo != TrackInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;

            StringBuilder builder = new StringBuilder();
            // Any non-zero streamStatus is reported as online.
            builder.append(getString((trackInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcastInfo = builder.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point once a fetch ends or is skipped. The shared task and pending item are cleared
     * right away, so a cancel or recreation no longer treats the fetch as running. The dialog swap
     * is posted through handler, so it runs on the handler's thread whatever thread calls this
     * method.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        infoTask = null;
        pendingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed first, so the info dialog replaces it instead
                    // of stacking on top of it.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, trackInfo);
                    // New info always opens scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Dialog 2 is built again on showDialog, and onPrepareDialog binds the track info fields into
     * it.
     */
    void showTrackInfoViews()
    {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Shuffle on keeps the current icon and uses the accent tint. Sequential, or any other mode,
     * resets the shuffle icon and uses the muted secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * preferences, then shows an optional toast. Turning shuffle on reorders the activity's list
     * and redraws the rows.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String msg)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }

        Playlist audioPlaylist = null;
        if(audioService != null) audioPlaylist = audioService.getPlaylist();
        if(audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when its order differs from the activity's
            // list. When both are the same instance, which onServiceConnected arranges when the
            // lists match, this keeps one list from being shuffled twice.
            if((mode == Playlist.PlaylistMode.SHUFFLE) && ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true))
            {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // commit writes synchronously, so getShuffleMode sees the new value at once, for
                // example when the next click toggles it back.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if((msg != null) && (msg.length() > 0)) showToast(msg);
    }

    /**
     * Chooses the repeat icon and tint: repeat-one for ONE_TRACK, and the plain repeat icon
     * otherwise. ONE_TRACK and ALL_TRACKS end up with the accent tint, while OFF and any other
     * mode use the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            switch(mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator, stores the
     * enum name under REPEAT_MODE and shows an optional toast. Either target may be missing, in
     * which case the stored preference alone carries the mode to later playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if((msg != null) && (msg.length() > 0)) showToast(msg);
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button value, while back
     * and outside taps go to the cancel listener. Both dialogs in this class reset the pending
     * request on everything except OK.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button is shown only when the service is playing and its playlist matches this
     * activity's list; otherwise play is shown. The button references are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and the path names an existing file; a null or
     * empty path gives false without touching the file system.
     */
    private boolean cachedFileExists(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(path).exists();
    }

    /**
     * False for a null URL; while lastFailedUrl is null, every non-null URL counts as different.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        return ((uri != null) && (uri.equals(lastFailedUrl) == false));
    }

    /**
     * First step of a set-as request when the app cannot yet write system settings. OK opens the
     * system write-settings screen for this package, and onActivityResult continues with the
     * storage check. Cancel, or dismissing the dialog, drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravetra.faycelsghir"));
                        startActivityForResult(intent, SETTINGS_WRITE_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, dialogCancelListener);
    }

    // Hands the given playlist to the AudioService, keeping its current track when the playlists match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // Compared against the activity's own playlist field, which callers pass in as
                // newPlaylist. When the service already holds that very list, no index transfer is
                // needed.
                if(!servicePlaylist.isIdentical(playlist))
                {
                    // A service playlist that does not match is left in place and the method
                    // returns, so a session from another list is not replaced.
                    if(!servicePlaylist.matches(newPlaylist)) return;

                    // The service's index is kept when it still points at the item the service
                    // reports as current. Otherwise the item is searched for in the new list,
                    // first as an object and then by URL. Example: the service is on "b.mp3",
                    // whose index went stale, and the new list has it at 4, so 4 becomes the
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or any index out of range, leaves the new list's own current
                    // index untouched.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state, so the new list reports the same playing or
                // paused status as the service it joins.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the visible text instead of
     * queueing several toasts.
     */
    private void showToast(String msg)
    {
        if((msg != null) && (msg.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A systemUiColor of -1 means no system colour was supplied, so the accent comes from the
     * toolbar theme's control colour; otherwise the supplied colour is used. The secondary colour
     * is the theme's inactive variant of the accent, or the accent itself without a theme.
     * Transport buttons and time labels get the accent, and the two mode indicators start with the
     * secondary colour.
     */
    private void applyThemeColors(int systemUiColor)
    {
        if(systemUiColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = systemUiColor;
        }

        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null)
        {
            title.setTextColor(accentColor);
        }

        TextView current = (TextView)findViewById(R.id.time_current);
        if(current != null)
        {
            current.setTextColor(accentColor);
        }

        ImageView previous = (ImageView)findViewById(R.id.prev);
        if(previous != null)
        {
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if(total != null)
        {
            total.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and, for ringtones only, that the device
     * has phone service. Each failure shows its own toast. On success, SetRingtoneService receives
     * the item, the playlist folder and the type, and the outcome returns as a local broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Marks the index as current and sends the service a play command for it, binding first if no
     * connection is up yet. The item is looked up through the adapter, so nothing happens before
     * the adapter exists or while the service is missing.
     */
    private void playTrack(int index)
    {
        if(playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter trackListAdapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem selected = (trackListAdapter != null) ? trackListAdapter.getItem(index) : null;
        if((selected != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoResume(false);

            // The same intent starts the service and, if needed, binds to it, so the service stays
            // alive through the startService call even after unbinding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the old status
            titleView = null;

            if(serviceBound == false)
            {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Anything other than ringtone, notification or
     * alarm throws IllegalArgumentException, and every caller here passes one of those three.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int messageId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(messageId);
    }

    /**
     * currentTitle is recorded even when the view is not found, so onSaveInstanceState and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title)
    {
        currentTitle = title;
        if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. It registers a
     * playlist descriptor first, carrying the path, the stored modes and this class as owner, so
     * the manager knows what to fill. The manager saves after expanding and replies with
     * PLAYLIST_EXPANDED, which stops the refresh progress started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.audioapp.Audio573384.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573384_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio573384/playlist_1013396_869645_573384";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio573384_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573384_track_files);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573384_track_titles);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573384_track_descriptions);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573384_track_types);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio573384_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Pushes the current playlist into the list: the adapter is created on first use and updated
     * after that. It then restarts cache reconciliation when the cache service is bound and
     * scrolls to the row position saved by savePlaylistState, defaulting to 0.
     */
    private void refreshList()
    {
        if(trackList == null) return;

        if(trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573384));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }
        if(cacheService != null) startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(listLayoutManager != null) listLayoutManager.scrollToPosition(listIndex);
        }

        // Auto play starts only when the service is stopped, or paused on a different playlist,
        // so an active session on this playlist is not interrupted. autoPlayTrack is cleared
        // either way, and playFirstPending is cleared whenever a service and playlist are present.
        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean isPlayingSame = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay request and no first-track request there is nothing to start,
                // and playFirstPending is already false.
                if(!playFirstPending) return;

                boolean isPlayingSame = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingSame))
                {
                    playTrack(0);
                }
            }

            playFirstPending = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is keyed by the activity class. The
     * modes stored here are therefore not tied to this activity's class name.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.bravetra.faycelsghir.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to OFF. valueOf throws on a name that is not a RepeatMode
     * constant. The playlist, service and OFF fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null)
        {
            if(playlist != null) return playlist.repeatMode;
            if(audioService != null) return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE, with
     * SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if(mode == null)
        {
            if(playlist != null) return playlist.shuffleMode;
            if(audioService != null) return audioService.getShuffleMode();
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, which refreshList scrolls back to, along with the
     * playlist's player state and current index. It runs in onPause and before a manual refresh,
     * and only while a layout manager exists.
     */
    private void savePlaylistState()
    {
        if(listLayoutManager != null)
        {
            int listPosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(listPosition == -1) listPosition = 0; // Empty list

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listPosition);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist matches this activity's.
     * Broadcasts and controls use it to ignore sessions from other lists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On API 23 and later, modifying system settings is a special permission that must be checked
     * at runtime; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE gets no ringtone option; a missing
     * TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists, the
     * request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            // Start once the refresh action is available
            progressPending = true;
        }
    }

    private void resetSeekBar()
    {
        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Clears any deferred request even when no menu item exists, so a later menu creation does not
     * start progress.
     */
    private void stopRefreshProgress()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the playback controls from the service. The seek bar is looked up again each time
     * because onStop drops the reference. When the service is on this playlist, the bar's maximum
     * is the track duration, the labels show position and total, and the once-a-second updater
     * starts if playing. Otherwise everything resets to an idle state showing the no_track title.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) return;
        if((audioService != null) && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if(audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when none is shown or the no_track
                // placeholder is shown, so a title that a broadcast has just set is kept.
                if((titleView == null) || (currentTitle == null) || currentTitle.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String time;
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                int total = audioService.getDuration();
                setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each call. It seeks only while the service is
            // still on this playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar changed, int value, boolean fromUser)
                {
                    // Only react to the user to avoid reentrant calls
                    if(fromUser && (audioService != null))
                    {
                        if(isPlayingCurrentPlaylist()) audioService.seekTo(value);
                        setCurrentTime(TimeFormatter.format(value));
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

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle branch: rows are redrawn as well, because their per-track play state no longer
        // applies.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinkingStatus();

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Registers the current playlist with the manager and asks it to write it to the same file
     * that loadPlaylist reads; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.audioapp.Audio573384.PlaylistManager.action.SAVE", null, this, Audio573384_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio573384_playlist.json");
        Audio573384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinkingStatus()
    {
        if(blinker != null) blinker.start();
    }

    /**
     * Acts only once currentTimeView has been looked up. The label is forced visible, because the
     * blinker may have left it hidden on an off phase.
     */
    void stopBlinkingStatus()
    {
        if((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are driven from stored preferences, not from the playlist objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative index from the adapter is ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onItemClick(int index)
    {
        if(index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the menu entries for one row, using the track index as each entry's item id so
     * onContextItemSelected can find the track. The ringtone entry also requires phone service;
     * notification, alarm and share depend only on their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(canSetRingtone && hasPhoneService())
            {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(canSetNotificationSound) menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if(canSetAlarmSound) menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if(canShare) menu.add(CONTEXT_MENU_GROUP_SHARING, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio573384_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Returning from the write-settings screen: if the permission is now granted, the parked
     * request continues to the storage check; if not, it is dropped. Other request codes go
     * straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == SETTINGS_WRITE_PERMISSION_REQUEST)
        {
            if(canWriteSettings())
            {
                if((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons. Play hands this playlist to the service and plays
     * its current index, or 0 without a playlist. Prev and next send commands to the service only
     * when it is on this playlist; otherwise they just move the list's current index and redraw
     * the rows, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null) return;

        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle, based on the stored mode.
            if(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch(getRepeatMode())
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

    /**
     * Handles a row menu choice: the item id is the track index, and the group picks the action.
     * Most branches return true directly; only autoplay-download and play/buffer break out to the
     * trailing analytics calls. An item id of -1 is not a track entry and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if(index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        switch(group)
        {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                    {
                        item.type.isLiveStream();
                        // Parks the item and shows the progress dialog; onPrepareDialog for that
                        // dialog starts the actual fetch.
                        pendingTrackInfoItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if(canSetRingtone)
                {
                    // If write-settings is already granted, the request moves on to the storage
                    // permission check; otherwise the write-settings step runs first.
                    if(canWriteSettings()) checkStoragePermissionThenSet(1, index);
                    else requestWriteSettingsPermission(1, index);
                }
                return true;

            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if(canSetNotificationSound)
                {
                    if(canWriteSettings()) checkStoragePermissionThenSet(2, index);
                    else requestWriteSettingsPermission(2, index);
                }
                return true;

            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                if(canSetAlarmSound)
                {
                    if(canWriteSettings()) checkStoragePermissionThenSet(3, index);
                    else requestWriteSettingsPermission(3, index);
                }
                return true;

            case CONTEXT_MENU_GROUP_SHARING:
                if(canShare)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if(item != null)
                        {
                            String extra = getListeningText(item);
                            if(extra.length() == 0) extra = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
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

                    if(intent != null) startActivity(intent);
                }
                return true;

            // Downloads a track and plays it afterwards. The cache service is given a
            // PendingIntent that starts AudioService with this track, the playlist id, the
            // manager's action prefix, the title and a second PendingIntent that reloads the saved
            // playlist. Live streams and non-cacheable items do nothing.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AUTOPLAY:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if((item != null) && item.isCacheable() && (item.type.isLiveStream() == false))
                    {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct,
                        // because PendingIntents that differ only in extras would otherwise be
                        // reused.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.bravetra.faycelsghir.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_MANAGER_PREFIX", Audio573384_PlaylistManager.getActionPrefix());
                        if((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.bravetra.faycelsghir.extra.TITLE", title);
                        }

                        Intent loadPlaylist = Audio573384_PlaylistManager.createLoadIntent(this, "Audio573384_playlist.json");
                        playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylist, 0));

                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoPlay == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise an explicit DOWNLOAD
                        // intent starts it with the same URL and autoplay PendingIntent.
                        if(cacheService != null)
                        {
                            cacheService.downloadItem(item.url, false, true, autoPlay);
                        }
                        else
                        {
                            Intent service = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.example.player.extra.FROM_URI", item.url);
                            service.putExtra("com.example.player.extra.AUTOPLAY", true);
                            service.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(service);
                        }
                        break;
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if((item != null) && item.isCacheable() && (item.type.isLiveStream() == false))
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(item.url);
                            return true;
                        }
                        Intent service = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        service.putExtra("com.example.player.extra.FROM_URI", item.url);
                        service.putExtra("com.example.player.extra.AUTOPLAY", false);
                        startService(service);
                        return true;
                    }
                }
                return true;

            // Cancelling a download needs the bound service; without it, the choice does nothing.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                    {
                        cacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_BUFFER:
                playTrack(index);
                break;

            // Pause and stop act only on the track that is current in this playlist while the
            // service plays this playlist, so a menu on another row does nothing.
            case CONTEXT_MENU_GROUP_PAUSE:
                if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case CONTEXT_MENU_GROUP_STOP:
                if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // On the playing track, this seeks to 0 and clears the stored progress. On any other
            // track, only the stored progress is cleared, which needs the cache service. Rows are
            // redrawn when either happens.
            case CONTEXT_MENU_GROUP_REWIND:
                if((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUrl(index), 0);
                        changed = true;
                    }

                    if(changed)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Removes the cached copy for the URL, directly or through an explicit DELETE intent
            // when the service is not bound.
            case CONTEXT_MENU_GROUP_REMOVE:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteItem(item.url);
                            return true;
                        }
                        Intent deleteFile = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteFile.putExtra("com.example.player.extra.FROM_URI", item.url);
                        startService(deleteFile);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores saved dialog and menu state.
     * It reads autoplay only on a fresh start, then obtains the playlist. If the manager is idle,
     * an expandable list is loaded from the manager, and a plain list is built from resources and
     * shown at once. If the manager is already busy, the result broadcast fills the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573384_activity_title);

        // The controls live in a ViewStub; the inflated layout keeps its own id, because
        // setInflatedId is given NO_ID.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeat != null) repeat.setOnClickListener(this);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if(appLabelId == -1) appLabelId = AppInfo.getDefault(this);

        boolean trackInfoPending;
        if(savedInstanceState != null)
        {
            // A fetch in progress after recreation counts as pending too, even though
            // showingTrackInfo stays false.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if(currentTitle != null) setTrackTitle(currentTitle);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Check to see if the caller has requested auto play
        Intent intent = getIntent();
        // Autoplay is read only when there is no saved state, so a rotation does not restart the
        // track.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        if(!Audio573384_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573384_track_types, R.array.Audio573384_track_files);
            if(playlistExpandable)
            {
                needsActionRefresh = true;
                // Don't let the saved playlist expire while track info is in use
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio573384/playlist_1013396_869645_573384";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio573384_track_files, R.array.Audio573384_track_titles, R.array.Audio573384_track_descriptions, R.array.Audio573384_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // The expandable flag is recomputed only on a fresh start; on recreation the saved
                // flag from instance state is kept.
                needsActionRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio573384_track_types, R.array.Audio573384_track_files);
            }
            if(Audio573384_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) lastRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView, so
     * onPrepareDialog can bind it and onSaveInstanceState can read its scroll offset. OK or cancel
     * clears showingTrackInfo. Cancelling the progress dialog cancels a running fetch and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is promoted to an always-visible action with an icon, or removed. The refresh item is
     * kept only when the list can be refreshed, and a progress request that arrived before the
     * menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needsActionRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending) startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops blinking, cancels any fetch and drops the service reference, so late callbacks see no
     * service.
     */
    @Override
    protected void onDestroy()
    {
        stopBlinkingStatus();

        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; anything left unhandled falls through to super. The two shuffle
     * items apply their mode but leave handled false, so super still sees them afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list; with no current track, a toast
                // is shown instead.
                if((playlist != null) && (playlist.getCurrentIndex() != -1)) listLayoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The row position is saved before the manager rebuilds the list, so refreshList can
            // scroll back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current item's shareable URL. Without a loaded track, it falls back to the
                // playlist's current item, and then to the app label.
                if((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.hasShareableUrl())
                    {
                        if(text.length() > 0) text += " ";
                        text += currentItem.url;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = getListeningText(playlist.getCurrentItem());
                }

                String extra = (text.length() == 0) ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if(handled == false)
        {
            if(super.onOptionsItemSelected(item)) return true;
            return false;
        }

        return true;
    }

    /**
     * Saves list and player position every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog each time it is shown, hiding the heading, divider and text of each
     * section whose field is empty. For the progress dialog, this method starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG)
        {
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null)
                {
                    title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artist != null) artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(album != null) album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(year != null) year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the newly set text has been laid
                        // out and the saved offset can be reached.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(description != null) description.setVisibility(View.GONE);
                }
            }
        }
        else if(id == GETTING_TRACK_INFO_DIALOG)
        {
            // Picks how to fetch info. Live streams use TrackDownloader unless the uri equals
            // lastFailedUrl, in which case empty info is shown right away. Assets are opened through
            // the asset manager for AssetTagTask. Anything else goes to UrlTagTask. Every path
            // ends in closing the progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    if(isDifferentFromLastBad(item.url))
                    {
                        pendingTrackInfoItem = item;
                        TrackDownloader loader = new TrackDownloader(new Audio573384TrackInfoDownloadCallback(this, item));
                        infoTask = loader;
                        loader.execute(new String[] { item.url });
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                InfoListener listener = new Audio573384TrackInfoListener(this, item);

                if(item.isAsset())
                {
                    AssetTagTask assetTask = new AssetTagTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        String filePath = item.url;
                        // Asset paths are relative to the playlist folder when the playlist names
                        // one, so "a.mp3" in folder "f" is opened as "f/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if((folder != null) && !"".equals(folder))
                        {
                            filePath = folder + "/" + filePath;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Audio573384BasicTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                UrlTagTask localTask = new UrlTagTask(listener);
                infoTask = localTask;
                localTask.execute(new String[] { item.url });
                return;
            }

            // With no pending item, for example after a cancel, the error runnable is posted.
            if(handler != null)
            {
                handler.post(new Audio573384TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                int shuffleChoice = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode = shuffleMenu.findItem(shuffleChoice);
                if(mode != null) mode.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                int repeatChoice = R.id.repeat_mode_off;
                switch(getRepeatMode())
                {
                    case ONE_TRACK:
                        repeatChoice = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatChoice = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem mode = repeatMenu.findItem(repeatChoice);
                if(mode != null) mode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission results for codes 1 to 3 apply the parked set-as type only when the first result
     * is a grant. The pending request is cleared for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable list, ads are refreshed. A list the manager reports as
     * EXPANDED is expanded again, and one reported as SAVED is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio573384_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Flags that the activity is being recreated for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while the dialog is showing; otherwise the last known value is kept but not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null))
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsActionRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    /**
     * Binds the AudioService with a START intent unless a bind is connected or pending, then binds
     * the cache service. Each receiver is registered only if none exists, which onStop guarantees
     * by nulling them. Finally the controls are redrawn from whatever service is already
     * connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if((serviceBound == false) && (bindingRequested == false))
        {
            bindingRequested = true;
            Intent service = new Intent("com.bravetra.faycelsghir.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's result becomes the bound flag, so a failed bind is retried on the next
        // start.
        if(!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bravetra.faycelsghir.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravetra.faycelsghir.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bravetra.faycelsghir.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.Audio573384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.audioapp.Audio573384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.audioapp.Audio573384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.audioapp.Audio573384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.audioapp.Audio573384.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        if(audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.example.player.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: it saves an expandable list unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters all four receivers and stops
     * refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio573384_PlaylistManager.isSaving(this))
        {
            // A playlist whose contents have not been saved yet should be saved now
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if(serviceBound || bindingRequested)
        {
            // bindingRequested is included, so a bind that has not connected yet is still unbound.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the view references makes the next use look them up again through findViewById.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A default colour of -1 leaves the controls' background alone; the system UI colour is always
     * passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int systemUiColor)
    {
        if(defaultColor != -1)
        {
            toolbarColor = defaultColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(systemUiColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.bravetra.faycelsghir.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. For a loaded or expanded list, playlistMatched is computed
     * against the old list before it is replaced. It is true only when a service exists and either
     * has no playlist or a matching one, so in that case the new list is also handed to the
     * service. Load failure triggers an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.audioapp.Audio573384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistMatched = true;
                if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    playlistMatched = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager keeps the result in a shared slot, and the stored modes override
                // whatever modes the file carried.
                Playlist loadedPlaylist = Audio573384_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded list is written back right away through the manager.
                    savePlaylist();

                    if(playlistMatched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    refreshPlaybackUi();

                    // A paused session on this list resumes blinking, as after a service
                    // connection.
                    if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startBlinkingStatus();
                    }
                }
                return;
            }

            if("com.example.audioapp.Audio573384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if("com.example.audioapp.Audio573384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatched = true;
                if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    playlistMatched = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio573384_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if(playlistMatched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }

            if(!"com.example.audioapp.Audio573384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.audioapp.Audio573384.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
                if(statusText != null)
                {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    switch(PlaylistStatus.valueOf(statusText))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;

                        default:
                            return;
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
            // A LOADED broadcast means the cache index is available, so cache states are
            // reconciled before the rows are redrawn.
            if("com.example.player.AudioCache.broadcast.LOADED".equals(intent.getAction())) startCacheSync();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * activity's playlist. State changes update the title, buttons, blinking and seek bar, and
     * then redraw the rows. Position and now-playing broadcasts update just the bar and the title,
     * and an error shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The AudioService has been set to a different playlist, so ignore
            if(!isPlayingCurrentPlaylist()) return;

            if("com.bravetra.faycelsghir.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.bravetra.faycelsghir.extra.STATE");
                intent.getIntExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlayerState.valueOf(stateString))
                {
                    // Preparing shows the pause button at once and a zeroed seek bar, before the
                    // track reports any position.
                    case Preparing:
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinkingStatus();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinkingStatus();
                        // A stopped player clears a real title to blank, but leaves the no_track
                        // placeholder unchanged.
                        if((currentTitle != null) && !currentTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingStatus();
                        break;

                    // A paused player makes the time label blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkingStatus();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            if("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.bravetra.faycelsghir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.bravetra.faycelsghir.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text is blanked when the player is
                // stopped and a real title is already showing, keeping a stopped title blank as
                // the Stopped case sets it.
                if((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    if((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (currentTitle != null) && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if(!"com.bravetra.faycelsghir.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bravetra.faycelsghir.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.bravetra.faycelsghir.extra.ERROR_MESSAGE");
                if(message != null) setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the AudioService
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background work reads the playlist and both
         * services through this reference.
         */
        Audio573384 activity;

        /**
         * Runs off the UI thread and reports whether any cache state changed. For each item the
         * cache service has ready, a cached flag with a missing file, or with caching unavailable,
         * is cleared. A DOWNLOADED state is confirmed when the file exists and reset to NONE when
         * it does not. With the AudioService present, queued items download when downloads are
         * allowed, stale play states become STOPPED, and the current track takes the service's
         * state.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if((currentPlaylist != null) && (activity.cacheService != null))
            {
                boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                boolean isWifiConnected = NetworkUtils.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    boolean audioServiceReady = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, audioServiceReady is false, so no row
                    // is treated as the current track below.
                    AudioItem currentItem = audioServiceReady ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so a restart or onStop ends the loop
                    // promptly.
                    for(int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if(activity.cacheService.isItemReady(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItemInfo(url);
                                if(cacheItem.cached)
                                {
                                    if(!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(isWifiConnected && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                                else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!audioServiceReady || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if(audioServiceReady && isCurrentTrack)
                            {
                                CacheItem.CacheState state;
                                if(activity.audioService.isPlaying())
                                {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps the
                                    // state reconciled above.
                                    if(!activity.audioService.isPaused()) continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an AudioService, only the cached-file reconciliation runs; play
                    // states and queued downloads are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for(int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.url;
                            if(activity.cacheService.isItemReady(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItemInfo(url);
                                if(cacheItem.cached)
                                {
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) continue;
                                    activity.cacheService.setItemDownloaded(url, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
