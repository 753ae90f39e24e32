/*
 * Drives an audio playlist screen: a track list, a player bar (play, pause, previous, next, seek
 * bar, times, title), and shuffle and repeat indicators. It binds to AudioService for playback and
 * to AudioCacheService for offline copies, and it listens to local broadcasts from both services
 * and from Audio573372_PlaylistManager. The playlist is built from resource arrays, or loaded and
 * expanded by the playlist manager service, whose result arrives as a broadcast. That result
 * replaces `playlist`, is pushed into the adapter and, when it matches, into the player service.
 * onStart binds and registers, and onStop saves, unbinds and unregisters, so the service fields
 * are valid only between those calls. Context-menu actions run through permission flows to
 * SetRingtoneService, through the cache service, or through track-info dialogs 2 and 3.
 */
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
 * Serves as the click listener for the player-bar buttons and as the row click and row
 * context-menu listener that PlaylistAdapter calls back into.
 */
public class Audio573372 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getDefault, and the share paths
     * use it for the fallback "listening to" text.
     */
    private int appLabelId;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    /**
     * The screen's own playlist; when the service already holds a matching one, onServiceConnected
     * swaps this for the service's instance, so both then share one object.
     */
    private Playlist playlist;
    private Toast toast;
    private AudioService audioService;
    /**
     * Filled by applyToolbarTheme; the shuffle and repeat indicators use the inactive colour for
     * off modes and the active colour for on modes.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set before
     * bindService so that onStart does not bind a second time while a connection is pending;
     * onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands back the service through serviceRef; the later null checks on
            // audioService cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the blink check so the bar already shows the service's track, times and
            // buttons when blinking starts.
            refreshPlayerUi();
            // A paused track of this playlist is shown by blinking the current-time text, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Three cases: the service has no tracks, so it takes this playlist; it holds a
            // matching playlist, so this screen adopts the service's instance and points the
            // adapter at it; or it plays a different playlist, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track index passed in the launch intent wins over playFirstOnConnect; both are
                // cleared afterwards so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // The indicators follow the stored preferences, not the service, so the controls match
            // what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is reached the same way as the player service, through the binder's
            // serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The service is given its index file first and the file named after this screen is
            // then passed to mergeAndDelete; the sync that follows reconciles the rows with the
            // resulting state.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio573372_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    /**
     * Cancels a sync still in flight before starting another, so only one task walks the playlist
     * at a time; the task's loop checks isCancelled on each item. The task reads all screen state
     * through its `activity` field, which must be set before execute.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * True when the resource track list needs expansion by the playlist manager; it decides
     * between loading and building in onCreate and whether onStop and onRestart touch the manager.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to the title view, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a new title may overwrite
     * it.
     */
    private String statusText;
    /**
     * playFirstOnConnect plays track 0 once the service and list are ready; autoPlayTrack, -1 for
     * none, plays that index instead and comes from the launch intent.
     */
    private boolean playFirstOnConnect;
    private int autoPlayTrack;
    private boolean configChanging;
    /**
     * refreshItem is the menu's refresh entry, or null when the menu is not built or the entry was
     * removed. refreshAnimating records that an animation was asked for before the menu existed,
     * and refreshNeeded decides whether the entry stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    /**
     * Toggles the current-time view while a track of this playlist is paused.
     */
    private Blinker titleBlinker;
    /**
     * Created in the constructor, so the runnables it posts from fetch callbacks run on the thread
     * that built the screen.
     */
    private final Handler handler;
    /**
     * Each of these starts true in the constructor; the context menu and options menu read them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    private boolean titleVisible;
    /**
     * Content of track-info dialog 2: onPrepareDialog binds these fields into the dialog, and
     * onSaveInstanceState stores them so the dialog comes back with the same text after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved in the bundle, so onCreate can tell that a
     * fetch was cut off by recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the screen cancels it.
     */
    CacheTask pendingTask;
    /**
     * Volatile because it may be read or written off the main thread; hasNewUrl compares a live
     * stream's URL with it, and it is saved under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    private PlaylistLoader trackInfoLoader;
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once a second while it plays and reposts itself only while isPlaying is
     * true, so the loop ends by itself on pause or stop; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater;
    private int displayRotation;


    /**
     * Sets defaults before onCreate runs; both colours start with the same value until
     * applyToolbarTheme replaces them.
     */
    public Audio573372() {
        this.appLabelId = -1;
        this.playerType = PlayerType.STREAM;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.titleVisible = false;
        this.handler = new Handler();
        // Each tick flips titleVisible after applying it: starting from false the view goes
        // invisible and the flag becomes true, so the next tick shows it again, giving a blink.
        this.titleBlinker = new Blinker(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
            }
        });
        // -1 until onCreate reads the display rotation.
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // -1 means the service has no position; the text then reads 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing stops the polling loop once playback pauses
                        // or stops.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty; a shareable URL is appended after a space. With no title, the URL alone is
     * used. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
                // 1999)"; with only the year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    text = details + ")";
                }
                // remote tracks also share their address
                string = audioItem.hasShareableUrl() ? (text.length() > 0 ? text + " " : text) + audioItem.url : text;
            } else {
                // With neither title nor URL the string stays empty and listening_to is formatted
                // with "".
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    string = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, string);
    }

    /**
     * Pending write-request state, -1 for none. It outlives the confirm dialog, the system
     * permission prompt and the write-settings screen, so whichever callback finishes the flow
     * knows which track and sound type were asked for.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Remembers the request and track so that the dialog, `onRequestPermissionsResult` and
     * `onActivityResult` can finish the job. Request codes 1, 2 and 3 map to the ringtone,
     * notification and alarm types, the values `getTypeName` accepts. With the permission already granted, the ringtone
     * is set at once. In every other path the pending values are cleared once the flow ends.
     */
    private void ensureStoragePermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // Without the storage permission the flow pauses here; it resumes in
        // onRequestPermissionsResult with the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, this screen's own confirm dialog is shown
            // first, and only OK goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system request; any other outcome
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the argument; both hold the same
                                // value because it was stored at the top of this method.
                                ActivityCompat.requestPermissions(Audio573372.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is shown directly with the request code,
            // which onRequestPermissionsResult maps back to a type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the request code maps to a RingtoneManager type, so code 3 from
        // the alarm menu becomes TYPE_ALARM.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, accepting it only if it is no
     * older than `j` milliseconds. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.example.player.Audio573372.PlaylistManager.action.LOAD", null, this, Audio573372_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio573372_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * The pending fields are cleared at once, before the posted work runs, so a cancel of the
     * progress dialog in between no longer cancels anything. The dialog work itself is posted to
     * the handler because the callback that calls this may run off the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    String string;
                    // The progress dialog 3 is removed before info dialog 2 is shown.
                    Audio573372.this.removeDialog(3);
                    // With no info, or the shared empty marker, only the item's title and
                    // description are shown.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        string = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title is put under the station title after a blank line,
                        // for example "Radio" and "Song" give "Radio", an empty line, then "Song".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
                        // One line each for online or offline status (a nonzero streamStatus
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        string = new StringBuilder(String.valueOf(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(lineSeparator).append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator).append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
                    }
                    trackInfoShoutcast = string;
                    // Artist, album and year are cleared so that onPrepareDialog hides those rows
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Static bridge that lets a download callback deliver its result to the private showTrackInfo;
     * only result.trackInfo is passed on.
     */
    static void showTrackInfo(Audio573372 audio, AudioItem audioItem, DownloadResult result) {
        audio.showTrackInfo(audioItem, result.trackInfo);
    }

    /**
     * Ends the lookup, as `showTrackInfo` does, so a cancel of the progress dialog no longer
     * cancels it.
     */
    static void endTrackInfoLookup(Audio573372 audio) {
        audio.pendingTask = null;
        audio.pendingItem = null;
    }

    /**
     * Dialog 2 is built again on `showDialog(2)`, and `onPrepareDialog` binds the fields into it.
     */
    static void removeTrackInfoDialog(Audio573372 audio) {
        audio.removeDialog(2);
    }

    /**
     * The new info opens at its top.
     */
    static void resetTrackInfoScroll(Audio573372 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE only recolours the button and keeps its current drawable; every other mode restores
     * the shuffle drawable in the inactive colour. If the controls layout is missing, nothing
     * happens.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode is applied to this screen's playlist and to the service's playlist separately.
     * After shuffling ours, the service's playlist is shuffled only when its order differs from
     * ours; when both are one object, as after onServiceConnected adopts the service's instance,
     * the first shuffle already changed it and a second pass is skipped.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are redrawn so the list shows the new order.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored with commit, which writes synchronously; getShuffleMode reads the name
                // back with valueOf.
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        // Menu paths pass null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the repeat drawable in the inactive colour, ONE_TRACK the repeat-one drawable, and
     * ALL_TRACKS the repeat drawable, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * False for a null URL and for the URL stored in lastFailedUrl; while lastFailedUrl is null,
     * any non-null URL counts as new.
     */
    private boolean hasNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Needs a bound cache service and an existing file; a null or empty path gives false.
     * CacheSyncTask calls this from its background thread.
     */
    private boolean isCacheFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * The service is updated first so playback follows at once, then the screen's playlist, the
     * indicator and the stored REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The right to change system settings is granted on a system settings screen rather than
     * through the runtime prompt. OK opens that screen for this package with request 50 and keeps
     * the pending values for onActivityResult; Cancel or a dismissal clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bravetra.faycelsghir"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Called after `playlist` has already been replaced by the new list, so isIdentical compares
     * the service's playlist with the new one. If the service holds some other playlist that
     * neither is identical to nor matches the new one, the service is left alone. A service
     * without a playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so that savePreferences and the screen see what the
                // service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * One listener serves both buttons, so callers switch on `which`; the cancel listener covers
     * back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // A playing service counts only when it plays this playlist, so another playlist's
        // playback shows the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Play and pause are swapped by visibility, so exactly one of them shows; both views are
        // looked up lazily and cached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so fast repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the active colour is taken from the toolbar theme attribute; if that
     * attribute is 0, the previous active colour stays. The inactive colour is derived from the
     * theme and the active colour, and equals the active one when there is no theme.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator recolour them for the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * `position` is a playlist index and `type` is 1 (ringtone), 2 (notification) or 4 (alarm).
     * The checks run in this order: external storage mounted, a playlist, a valid item, not a live
     * stream, and, for the ringtone only, telephony. Each failure shows its own toast. The work itself
     * is done by `SetRingtoneService`.
     */
    private void setRingtone(int position, int type) {
        // "mounted" is the state Environment reports when external storage is usable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a phone; notification and alarm sounds are allowed without
                    // one.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The copy and the system setting are done by SetRingtoneService, which
                    // answers with RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the playlist index first, reads the item through the adapter, then hands this playlist
     * to the service with the start offset and auto-resume cleared. If the adapter yields no item
     * or no service is bound, nothing starts, though the index set above stays.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoResume(false);
            // The play intent carries the index, and startService keeps the service running beyond
            // the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When not bound yet, the screen binds now and onServiceConnected refreshes the bar;
            // otherwise it is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573372_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws, so callers
     * must pass one of them.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * statusText is kept even without a view, so saving state and the no_track comparisons still
     * see the last title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The playlist manager receives a descriptor (path, expand mode, stored modes, owner class)
     * through the static setCurrentPlaylist before the EXPAND intent starts, together with the
     * resource array ids for files, titles, descriptions and types. The expanded list is saved to
     * the JSON file and reported as PLAYLIST_EXPANDED; the refresh animation runs until then or
     * until ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.player.Audio573372.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573372_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio573372/playlist_1013396_869645_573372";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio573372_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573372_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573372_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573372_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573372_track_types);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio573372_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is made once and afterwards only given the new playlist. A bound cache service
     * gets a fresh sync, and the list scrolls back to the row saved by savePreferences.
     */
    private void refreshList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573372));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            if (cacheService != null) {
                startCacheSync();
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autoplay only starts when the service is stopped, or paused on another playlist, so
            // a list that loads never interrupts playback already going. Example: the service is
            // paused on this playlist, so autoPlayTrack is dropped without playing.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!playFirstOnConnect) {
                    return;
                } else {
                    boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(0);
                    }
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Named preferences shared by this screen's modes, separate from getPreferences, which holds
     * the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bravetra.faycelsghir.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so whenever preferences exist the result comes from them;
     * the playlist and service fallbacks are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: stored SEQUENTIAL default first, then playlist, service and
     * SEQUENTIAL when there are no preferences.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.PlaylistMode playlistMode = null;
        prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode != null) {
            return playlistMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, the player state and the current track, but only once
     * onCreate has made the layout manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The gate for most player-bar updates: true only when the bound service holds a playlist
     * matching this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the setting right is granted at install, so there is nothing to ask for.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service is counted as having
     * telephony, so only a device that reports no phone type loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item exists its action view is expanded now; otherwise refreshAnimating
     * stays true and onCreateOptionsMenu calls this again.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // the menu item is not there yet; start once the menu is created
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Also clears the pending flag, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * The seek bar is looked up each time because onStop drops it. Without a service, or with a
     * service playing another playlist, the bar resets to an idle state; otherwise it mirrors the
     * service's track.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int position;
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when the title view was dropped or
                // the title is empty or no_track, so an error or stream text set by a broadcast is
                // kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A duration of -1 is shown as 0:00.
                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A listener is set on every refresh; only user drags seek, and only when the service
            // plays this playlist, though the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager gets the playlist through its static slot before the SAVE intent starts; the
     * PLAYLIST_SAVED answer is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.player.Audio573372.PlaylistManager.action.SAVE", null, this, Audio573372_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio573372_playlist.json");
        Audio573372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is made visible again because the blinker may have stopped while it was hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
     * The ringtone entry is left out on devices without telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission; once the right
        // is granted, the flow moves on to the storage check with the saved values, otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(permissionRequestCode == -1 || permissionTrackIndex == -1)) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Play hands this playlist to the service and asks for its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // Previous and next are sent to the service only while it plays this playlist;
                // otherwise only the selection moves in the list and nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode shuffleMode;
                // Toggles between the two shuffle modes, taking the current one from the stored
                // preference.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is not a row, so the item belongs to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Info: setting pendingItem and showing dialog 3 makes onPrepareDialog start the matching
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        String string;
        switch (groupId) {
            // For each sound type, write-settings access is ensured first, then storage; the
            // request code 1, 2 or 3 follows the flow through both steps.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // Sharing sends the describeItem text as a plain-text SEND intent; a missing playlist
            // or item shows a toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            string = describeItem(item);
                            if (string.length() == 0) {
                                string = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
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
                break;
            default:
                switch (groupId) {
                    // Download then play: the play request is wrapped in a PendingIntent that the
                    // cache service fires when the download finishes.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code so that separate
                                // downloads do not share one pending intent.
                                int requestId = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                string = item.title;
                                Intent playIntent = new Intent("com.bravetra.faycelsghir.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_MANAGER_PREFIX", Audio573372_PlaylistManager.getActionPrefix());
                                if (string != null && !string.isEmpty()) {
                                    playIntent.putExtra("com.bravetra.faycelsghir.extra.TITLE", string);
                                }
                                Intent loadIntent = Audio573372_PlaylistManager.createLoadIntent(this, "Audio573372_playlist.json");
                                // The load intent lets the service reload this playlist from its
                                // JSON file by itself when it fires.
                                playIntent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same URL and autoplay data starts
                                    // it, so both paths lead to the same download.
                                    if (cacheService != null) {
                                        cacheService.downloadItem(item.url, false, true, playPendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.player.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    // Download only, with no autoplay; live streams and items that are not
                    // cacheable are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.url);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.player.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    case 13:
                        // Cancelling needs a bound cache service; otherwise nothing is done.
                        if (playlist != null && cacheService != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                cacheService.cancelDownload(item.url);
                                return true;
                            }
                        }
                        return true;
                    // Only these two play entries fall through to the lines after the inner
                    // switch; every other case returns inside it.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        break;
                    case 16:
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 18:
                        // Resets a track's saved progress to 0; for the track now playing the
                        // service also seeks to the start. The rows redraw only when something
                        // changed.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startOffset = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    // Deletes the cached copy directly through a bound service, or through a
                    // DELETE intent otherwise.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(item.url);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.example.player.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }

    /**
     * Order matters: the controls are inflated from the stub before the buttons are looked up, the
     * list is set up before refreshList can run, and saved state is restored before the playlist
     * is chosen. Then, if the manager is busy, the screen waits for its broadcast; if the list is
     * expandable it loads the saved file; otherwise it builds the list from resources at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573372_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the inflated layout's own id, which onToolbarSwatchReady looks up as
            // music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Only resolved once; -1 marks it unset.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getDefault(this);
        }
        boolean trackInfoPending = false;
        if (bundle != null) {
            // A saved pending item means a fetch was cut off; it decides the max age passed to
            // loadPlaylist.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not autoplay again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        if (!Audio573372_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573372_track_types, R.array.Audio573372_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // When a track info dialog or fetch is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio573372/playlist_1013396_869645_573372";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio573372_track_files, R.array.Audio573372_track_titles, R.array.Audio573372_track_descriptions, R.array.Audio573372_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // With no saved state the flags are recomputed; with saved state they came from the
            // bundle.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio573372_track_types, R.array.Audio573372_track_files);
            }
            // An expansion already running shows the refresh animation until its broadcast
            // arrives.
            if (Audio573372_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme-derived colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while info is fetched; both are
        // built once and filled again in onPrepareDialog on each showDialog.
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog clears the flag, so it is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and forgets the item; the dialog is removed
                        // so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item is kept only while a refresh is possible. An
     * animation requested before the menu existed, through `refreshAnimating`, is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while a refresh is possible; otherwise it is nulled and
        // removed, so the animation calls do nothing.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the blink, cancels and drops any info fetch, and forgets the service so that late
        // callbacks see none.
        stopTitleBlink();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * `handled` is true when the item was fully handled here. Shuffle items set false, so they also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The list position is saved before expansion replaces the playlist, so refreshList
            // can scroll back to it.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries act only when a playlist exists; otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareMessage = "";
                // Sharing prefers what the service is playing: its now-playing text, unless empty
                // or no_track, plus the item's shareable URL. Without a track it describes the
                // playlist's current item, and with nothing at all it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }
                String shareText = shareMessage.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : shareMessage;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and player state on every pause, so they are ready if the screen is
     * not resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * For dialog 2 every field is bound again; an empty field hides its heading, divider line and
     * text. For dialog 3 the fetch that fits the pending item is started, and with no pending item
     * the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View view;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the only scrollable part; the saved offset is applied in a
                // posted runnable so it runs after the dialog lays out.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
            }
        } else if (id == 3) {
            // Local copy, because the callbacks and the catch block below clear pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URL differs from `lastFailedUrl`.
                    // For the same URL, an empty info marker is shown without a network fetch.
                    if (hasNewUrl(item.url)) {
                        pendingItem = item;
                        TrackDownloader infoTask = new TrackDownloader(new Audio573372TrackInfoDownloadCallback(this, item));
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.url});
                        return;
                    }
                    handler.post(new Audio573372BasicTrackInfoRunnable(this, item));
                    return;
                }
                // Files get a tag read: assets through an asset file descriptor, anything else
                // through its URL; the task is stored as pendingTask so it can be cancelled.
                pendingItem = item;
                InfoListener tagListener = new Audio573372TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio573372TrackInfoErrorRunnable(this));
                        }
                        return;
                    }
                }
                UrlTagTask urlTask = new UrlTagTask(tagListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // No pending item, for example after recreation once a fetch was done, so the progress
            // dialog is removed rather than left spinning.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the stored modes each time the menu is shown.
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes match those passed by `ensureStoragePermission`: 1 gives the ringtone,
     * 2 the notification and 3 the alarm type. An empty result array, as happens
     * when the request is interrupted, sets nothing. The pending values are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When coming back to an expandable list, the manager's status is read: an expanded but
     * unsaved list is expanded again, and a saved one is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Audio573372_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the open dialog so recreation reopens it at the same
     * spot.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds only when neither bound nor already binding, so repeated starts make no second
     * connection. Each receiver is registered once and unregistered in
     * `onStop`.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again each start, so a change made elsewhere takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bravetra.faycelsghir.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Takes bindService's result, so a failed bind leaves it false and onStop does not
            // unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravetra.faycelsghir.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravetra.faycelsghir.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.bravetra.faycelsghir.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter2);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.example.player.Audio573372.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter3);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addAction("com.example.player.AudioCache.broadcast.LOADED");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter4);
        }
        // Runs before the service connects, so the bar starts idle and onServiceConnected fills
        // it.
        refreshPlayerUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Then the sync
     * stops, both services are unbound (also while a bind is pending), the receivers are
     * unregistered and the cached views dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio573372_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; titleColor is passed on, with -1 again
     * meaning theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with files on disk and,
     * when the player service is bound, with what it is playing. It returns whether anything
     * changed, and the rows redraw only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio573372 activity;

        CacheSyncTask() {
        }


        @Override
        protected final Object doInBackground(Object[] objs) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Read once before the loop, so the whole pass uses one view of network and
                // storage conditions.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is active, the empty item matches no row, so no row
                    // counts as current.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.isItemReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getItemInfo(url);
                                // A record marked cached whose file is gone, or whose storage is
                                // unavailable, loses its flag. A DOWNLOADED record that is not
                                // flagged gets the flag when its file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCacheFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCacheFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed when downloading is allowed;
                                // PLAYING or STREAMING on a row that is not the current track
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves the row as it
                            // is.
                            if (isActivePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run, as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isItemReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getItemInfo(url);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCacheFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCacheFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass; a cancelled or unchanged pass leaves the rows
         * alone.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravetra.faycelsghir.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces `playlist`, a
     * list that could not load is expanded from resources, and an expansion error stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Decides whether the service gets the new list; it is false without a service or when
            // the service holds a playlist not matching the old one. It is computed before
            // `playlist` is replaced.
            boolean reattach = true;
            if ("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    reattach = false;
                }
                // The stored modes are read before the swap so the new list keeps the user's
                // choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio573372_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back through the manager; the expanded path
                    // is saved by the manager itself.
                    savePlaylist();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    reattach = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio573372_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.example.player.Audio573372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.example.player.Audio573372.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
                    switch (valueOf) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Redraws the rows on each cache broadcast, since row icons depend on cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        /**
         * A track's offline state changed, or the offline index was read (then the cache sync runs
         * on it), so the rows are redrawn.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if ("com.example.player.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts into the bar, but only while the service plays this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.bravetra.faycelsghir.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.bravetra.faycelsghir.extra.STATE");
                    intent.getIntExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(stringExtra)) {
                        // Preparing already shows the pause button, takes the service's title and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and clears the title, unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole bar, which also restarts the position
                        // polling.
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows redraw on every state change so the playing marker follows the
                    // service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.bravetra.faycelsghir.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bravetra.faycelsghir.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while stopped, a new text is blanked unless
                    // the title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.bravetra.faycelsghir.broadcast.TRACK_CHANGED".equals(action) && "com.bravetra.faycelsghir.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.bravetra.faycelsghir.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

}
