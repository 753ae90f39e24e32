/*
 * Shows one playlist of audio tracks in a list with playback controls, and drives playback through
 * a bound AudioService and offline copies through a bound AudioCacheService. onStart binds both
 * services and registers local broadcast receivers. onStop saves an expandable playlist, cancels
 * the cache sync and undoes each binding and registration. The playlist is either built at once
 * from string-array resources or loaded from, or expanded into, a JSON file by
 * Audio573377_PlaylistManager, whose broadcasts hand the result to the adapter and the service.
 * Commands reach the service as startService intents; state, position and title come back through
 * AudioServiceReceiver and a one-second progress loop.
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter rows. A row tap lands in onItemClick, and a long press builds its menu in
 * onCreateItemContextMenu.
 */
public class Audio573377 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone request that was waiting on that permission.
     */
    private static final int REQUEST_SET_MODE = 50;

    /**
     * Each of these three codes does two jobs: it names the sound slot a track should become, and
     * it is the request code for the storage permission. That lets onRequestPermissionsResult map
     * the answer back to a RingtoneManager type.
     */
    private static final int STORAGE_REQUEST_RINGTONE = 1;

    private static final int STORAGE_REQUEST_NOTIFICATION = 2;

    private static final int STORAGE_REQUEST_ALARM = 3;

    /**
     * Group ids for context menu items. onContextItemSelected reads the action from the group
     * because the item id is already used for the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;

    private static final int MENU_GROUP_ALARM_SOUND = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int MENU_GROUP_DOWNLOAD = 12;

    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int MENU_GROUP_PLAY = 14;

    private static final int MENU_GROUP_PLAY_CACHED = 15;

    private static final int MENU_GROUP_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_RESET = 18;

    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Managed dialog ids for showDialog. They share values with two storage request codes, but
     * dialog ids and permission request codes are separate spaces, so they do not collide.
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The info dialog is created once in onCreateDialog and refilled in onPrepareDialog from the
     * trackInfo fields each time it is shown.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Named preference file for the shuffle and repeat modes, read through getModePreferences.
     * Unlike getPreferences, its name does not depend on the activity class.
     */
    private static final String PREFERENCE_FILENAME_V2 =
            "com.bravetra.faycelsghir.AudioActivity";

    /**
     * Keys in the activity's own preferences, written by savePlaybackState; refreshAdapter reads
     * PREF_LIST_INDEX to restore the scroll row.
     */
    private static final String PREF_LIST_INDEX =
            "listIndex";

    private static final String PREF_PLAYER_STATE =
            "playerState";

    private static final String PREF_CURRENT_TRACK =
            "currentTrack";

    /**
     * Keys used by getPlaylistMode and getRepeatMode. The values stored are enum constant names,
     * so renaming a constant makes valueOf throw on data written earlier.
     */
    private static final String PREF_PLAYLIST_MODE =
            "PLAYLIST_MODE";

    private static final String PREF_REPEAT_MODE =
            "REPEAT_MODE";

    /**
     * Last heading color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Text last passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the service's now-playing text should replace it.
     */
    private String statusText;

    /**
     * Taken in onServiceConnected from the binder's serviceRef and set to null in onDestroy.
     * Nearly every command path checks it first and does nothing without it.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the return value of bindService in onStart, not only a finished connection, so onStop
     * unbinds even when onServiceConnected never arrived.
     */
    private boolean cacheBound;

    /**
     * Null until the cache connection arrives. Download and delete actions fall back to starting
     * AudioCacheService with intents while it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Only one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the info dialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog. It is saved across recreation and applied by a posted
     * scrollTo once the description is set.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog's sections. A null or empty value hides that section's heading,
     * separator line and text together. All are saved in the instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is parcelled on save so a recreated activity knows a
     * lookup was under way, and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
     * endTrackInfoLookup and showTrackInfo clear it.
     */
    CacheTask trackInfoTask;

    /**
     * Live stream info is fetched only for urls that differ from this one (see
     * differsFromLastFailedUrl). The value is saved across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resources call for expansion by the playlist manager. In that case the
     * playlist comes from the saved file or from an expand run instead of being built in onCreate,
     * and onStop and onRestart save and reload it.
     */
    private boolean playlistExpandable;

    /**
     * Checked by onServiceConnected and refreshAdapter, which start track 0 when it is set and
     * then clear it; onCreate resets it.
     */
    private boolean autoPlayPending;

    private boolean retainedInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action while the options menu shows it. It is null before the menu is built or
     * after the item is removed, and then startRefreshIndicator only records the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh indicator was requested before the menu existed, so onCreateOptionsMenu
     * can expand it later. Saved across recreation.
     */
    private boolean refreshInProgress;

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open. onPrepareDialog fills the dialog only then, and after
     * recreation it makes onCreate reload the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It is replaced by the manager's broadcasts, and
     * onServiceConnected replaces it with the service's own instance when the two match.
     */
    private Playlist playlist;

    private PlaylistLoader pendingPlaylistTask;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet. onCreate fills it from AppInfo.getDefault, and share text falls
     * back to that app label.
     */
    int appNameId = -1;

    /**
     * Together with pendingTrackIndex, holds the ringtone request that is waiting on a permission;
     * -1 in both means none. The two permission methods set them, the permission and settings
     * results read them, and denial, cancel or completion resets them.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for active controls; tintColor below is for inactive indicators. Both start as the same
     * ARGB white with alpha 0xdf, and applyThemeColors replaces them.
     */
    private int primaryColor = 0xdfffffff;

    private int tintColor = 0xdfffffff;

    /**
     * serviceBinding is set as soon as bindService is called, while serviceBound is set only in
     * onServiceConnected. onStart checks both to avoid binding twice, and onStop unbinds if either
     * is set.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blink tick applies to the current time view; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread and used to post dialog changes that come from
     * lookup results.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * service connects or the adapter refreshes, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it syncs playlists between the activity and the
     * service, runs any pending auto-play, and redraws the controls and mode indicators.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {

            // The binder exposes the service through serviceRef. If that yields null, audioService
            // stays null and the sync blocks below are skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Draws the seek bar, times, title and play/pause buttons from the service now that it
            // can be reached.
            bindPlaybackUi();

            // A service paused on this playlist restarts the blinking time display, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                if (audioService.getState() == AudioService.PlayerState.Paused) {

                    if (blinkController != null) {

                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                final Playlist p = audioService.getPlaylist();

                // If the service holds no playlist, or an empty one, it takes this one, starting
                // at offset zero with auto resume off.
                if (p == null || p.size() == 0) {

                    audioService.setPlaylist(playlist);

                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }

                else {

                    // If the service holds a matching playlist, the activity and the adapter adopt
                    // the service's instance so the list shows its current index and state. A
                    // non-matching playlist is left playing untouched.
                    if (playlist.matches(p)) {

                        playlist = p;
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(p);
                        }
                    }
                }

                // The launch extra's track takes priority over autoPlayPending. Both are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {

                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending) {

                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes whether or not a playlist exists.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. Once bound, it sets up the cache's index file and runs the
     * first sync of item states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects audio_cache.dat as the current index and merges Audio573377_cache.dat into
            // it before the sync starts, so the sync sees the merged entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio573377_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Cancels any running sync with interrupt and starts a new one. Only the newest task can
     * redraw the list, because onPostExecute checks isCancelled.
     */
    private void startCacheSync() {

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    // Toggles the current time view on and off while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {

        @Override
        public void run() {

            // Each tick flips the time view's visibility. setCurrentTimeText must have looked up
            // the view first; otherwise the tick does nothing.
            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service once a second while it plays. It stops rescheduling itself once playback
     * stops, and bindPlaybackUi starts it again, including when a Playing broadcast arrives.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {

                return;
            }

            if (seekBar != null) {

                int position = audioService.getCurrentPosition();

                // -1 means the service has no position. The bar still receives -1, which SeekBar
                // clamps to its minimum, and the time shows 0:00.
                if (position != -1) {

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                else {

                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // It reschedules only while playing and only through a live seek bar. After onStop
                // clears seekBar, a pending tick does nothing and the loop ends.
                if (audioService.isPlaying()) {

                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio573377_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    private static String analyticsEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Back from the system write-settings screen. If writing is now allowed and a request is
     * pending, it continues with the storage check; otherwise the pending request is dropped.
     * Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        switch (requestCode) {

            case REQUEST_SET_MODE:

                if (canWriteSettings()) {

                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }

                else {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as intents; prev and
     * next do so only when the service holds this playlist. Shuffle toggles and repeat cycles the
     * stored modes.
     */
    @Override
    public void onClick(final View v) {

        if (v == null) {

            return;
        }

        int id = v.getId();

        if (id == R.id.play) {

            if (audioService == null) {

                return;
            }

            // Play hands the activity's playlist to the service each time, so the service plays
            // what the list shows, starting at the list's current index, or 0 without a playlist.
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }

        else if (id == R.id.pause) {

            if (audioService == null) {

                return;
            }

            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());

            startService(intent);
        }

        else if (id == R.id.stop) {

            if (audioService == null) {

                return;
            }

            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());

            startService(intent);
        }

        else if (id == R.id.prev) {

            // Prev and next reach the service only when it holds this playlist. Otherwise they
            // just move the list's current index and redraw, without starting playback.
            if (isPlayingCurrentPlaylist()) {

                final Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }

            else if (playlist != null) {

                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }

            else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {

                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }

            else if (playlist != null) {

                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }

            else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {

                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }

            else {

                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (getRepeatMode()) {

                case OFF:

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                    break;

                case ONE_TRACK:

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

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
     * Dispatches the per-track context menu. Handled cases return true, and several cases that
     * cannot act fall through to the final return true as well. Only item id -1 and unknown groups
     * reach super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Context menu items carry the track index as their item id and the action as their group
        // id, as added in onCreateItemContextMenu.
        final int trackIndex = item.getItemId();

        // -1 is not a track index, so such items belong to some other menu.
        if (trackIndex == -1) {

            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Track info: the item becomes pendingTrackInfoItem, and the progress dialog's
            // onPrepareDialog starts the lookup for it.
            case MENU_GROUP_TRACK_INFO:

                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }

                break;

            // Setting a sound slot first needs write-settings permission (Android M and later) and
            // then storage permission. Either step may go through a dialog and resume in
            // onActivityResult or onRequestPermissionsResult; the menu item counts as handled
            // either way.
            case MENU_GROUP_RINGTONE:

                if (ringtoneEnabled) {

                    if (canWriteSettings()) {

                        checkStoragePermission(STORAGE_REQUEST_RINGTONE, trackIndex);
                    }

                    else {

                        requestWriteSettingsPermission(STORAGE_REQUEST_RINGTONE, trackIndex);
                    }

                    return true;
                }

                break;

            case MENU_GROUP_NOTIFICATION_SOUND:

                if (notificationEnabled) {

                    if (canWriteSettings()) {

                        checkStoragePermission(STORAGE_REQUEST_NOTIFICATION, trackIndex);
                    }

                    else {

                        requestWriteSettingsPermission(STORAGE_REQUEST_NOTIFICATION, trackIndex);
                    }

                    return true;
                }

                break;

            case MENU_GROUP_ALARM_SOUND:

                if (alarmEnabled) {

                    if (canWriteSettings()) {

                        checkStoragePermission(STORAGE_REQUEST_ALARM, trackIndex);
                    }

                    else {

                        requestWriteSettingsPermission(STORAGE_REQUEST_ALARM, trackIndex);
                    }

                    return true;
                }

                break;

            // Shares the chosen row's text as plain text. A missing playlist or item shows a
            // toast, and the case falls through to the final return true.
            case MENU_GROUP_SHARE:

                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {

                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {

                                message = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }

                        else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {

                        startActivity(intent);
                        return true;
                    }
                }

                break;

            // Download and play: builds the play intent the service should receive once the
            // download finishes, wraps it in a PendingIntent and passes it to the cache. Live
            // streams and items that cannot be cached fall through with nothing done.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:

                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {

                        // A fresh request code per PendingIntent keeps two downloads from sharing
                        // one. With flags 0, PendingIntents with the same code and matching intent
                        // are reused with the old extras.
                        final int id = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;

                        final String title = audioItem.title;

                        final Intent intent = new Intent(
                                "com.bravetra.faycelsghir.audio.action.PLAY", null,
                                this, AudioService.class);

                        intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {

                            intent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        intent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573377_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {

                            intent.putExtra("com.bravetra.faycelsghir.extra.TITLE", title);
                        }

                        // Also attaches, as another PendingIntent with its own fresh request code,
                        // the manager intent that loads Audio573377_playlist.json, next to the
                        // track index, playlist id and title extras.
                        final Intent loadIntent = Audio573377_PlaylistManager.createLoadIntent(this,
                                "Audio573377_playlist.json");

                        intent.putExtra("com.bravetra.faycelsghir.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        final PendingIntent autoplayIntent = PendingIntent.getService(this, id,
                                intent, 0);

                        // Without a PendingIntent there is nothing to hand the cache, so it shows
                        // an error toast and stops.
                        if (autoplayIntent == null) {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // With the cache bound it is called directly. Otherwise AudioCacheService
                        // is started with a download intent carrying the same url, the autoplay
                        // flag and the PendingIntent.
                        if (audioCacheService != null) {

                            audioCacheService.downloadItem(audioItem.url, false, true,
                                    autoplayIntent);
                        }

                        else {

                            final Intent downloadIntent = new Intent(
                                    "com.example.player.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;

            // A plain download without autoplay, either through the bound cache or by starting the
            // cache service with the url.
            case MENU_GROUP_DOWNLOAD:

                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {

                            audioCacheService.download(audioItem.url);
                            return true;
                        }

                        final Intent intent = new Intent(
                                "com.example.player.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;

            // Cancelling works only through the bound cache. Without it the case breaks and still
            // returns true.
            case MENU_GROUP_CANCEL_DOWNLOAD:

                if (playlist != null && audioCacheService != null) {

                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }

                break;

            // Play and play-cached both go through playTrackAt, which takes the item from the
            // adapter.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_CACHED:

                playTrackAt(trackIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; other rows fall through.
            case MENU_GROUP_PAUSE:

                if (audioService != null && playlist != null) {

                    final boolean current = playlist.matches(audioService.getPlaylist());

                    if (current && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                        return true;
                    }
                }

                break;

            case MENU_GROUP_STOP:

                if (audioService != null && playlist != null) {

                    final boolean current = playlist.matches(audioService.getPlaylist());

                    if (current && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                        return true;
                    }
                }

                break;

            // Reset rewinds the current track in the service and zeroes its stored progress. For
            // any other row it only zeroes the stored progress, which needs the cache to be bound.
            case MENU_GROUP_RESET:

                if (audioService != null && playlist != null) {

                    boolean reset = false;
                    final boolean current = playlist.matches(audioService.getPlaylist());

                    if (current && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }

                        reset = true;
                    }

                    else if (audioCacheService != null) {

                        audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Delete removes the cached copy through the bound cache, or by starting the cache
            // service with a delete intent for the url.
            case MENU_GROUP_DELETE:

                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteItem(audioItem.url);
                            return true;
                        }

                        final Intent intent = new Intent(
                                "com.example.player.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }

                break;

            default:

                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Wires up the controls and the list, restores the saved dialog and menu state, and chooses
     * where the playlist comes from. Service binding waits until onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receivers are registered through this manager in onStart, so it must exist before
        // then.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573377_activity_title);

        // The controls are inflated from a stub before any of the button lookups below. A stub
        // that yields no view is hidden.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id set in the music_controls layout
            // rather than taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need their listener set.
        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {

            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {

            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            repeatButton.setOnClickListener(this);
        }

        // Get the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout of itself when only row content changes.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {

            appNameId = AppInfo.getDefault(this);
        }

        boolean getTrackInfo = false;

        // Restores the track info state and the menu flags after recreation. The saved status text
        // is shown before the service connects.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {

                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so a rotation does not start playback
        // again.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            final boolean fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, this picks the source. Expandable playlists are
        // loaded from the saved file; others are built at once from the four resource arrays and
        // handed to the adapter.
        if (!Audio573377_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio573377_track_types, R.array.Audio573377_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // The maximum age is one day. It is 0 when the
                // track info dialog was showing or being fetched before recreation.
                final long maxAgeMillis = (showingTrackInfo || getTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver expand from resources instead.
                loadPlaylistFromFile(maxAgeMillis);
            }

            else {

                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Audio573377/playlist_1013396_869645_573377";

                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio573377_track_files,
                        R.array.Audio573377_track_titles,
                        R.array.Audio573377_track_descriptions,
                        R.array.Audio573377_track_types);

                // The built playlist takes its shuffle and repeat modes from preferences, so it
                // starts in the user's last choice.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshAdapter();
            }
        }

        else {

            // While the manager is busy, a fresh start only recomputes the flags; a recreated
            // activity keeps its saved ones. The spinner shows if an expansion is running, and the
            // manager's broadcast delivers the playlist.
            if (savedInstanceState == null) {

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio573377_track_types, R.array.Audio573377_track_files);
            }

            if (Audio573377_PlaylistManager.isExpanding(this)) {

                startRefreshIndicator();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once and reused. That is why the info text is filled in
     * onPrepareDialog, and why removeDialog is needed to force a fresh build.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        switch (id) {

            case TRACK_INFO_DIALOG_ID:

                final LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // OK and cancel both mark the info dialog as closed, so a
                                // recreation does not reopen it or reload with maximum age 0.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }

                        }).create();

            case GET_TRACK_INFO_DIALOG_ID:

                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog builds a new one. With no task running, the cancel changes
                // nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps refresh
     * only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else {

            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A refresh that started before the menu
        // existed expands its action view now.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {

                startRefreshIndicator();
            }
        }

        else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink, cancels any lookup and drops the service reference; unbinding itself
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {

        stopBlinking();

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles refresh, jump to current track, share, mode choices and stop. found decides whether
     * super also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean found = true;
        Playlist.PlaylistMode newMode;
        Playlist.RepeatMode newRepeat;

        switch (item.getItemId()) {

            // Refresh saves the scroll and playback state first, then asks the manager to expand
            // the playlist from resources again.
            case R.id.refresh:

                savePlaybackState();
                loadPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Scrolls so the current track is at the top of the list; -1 means there is no current
            // track.
            case R.id.goto_current_track:

                if (playlist != null && playlist.getCurrentIndex() != -1) {

                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }

                else {

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.share:

                String shareMessage = "";
                Intent intent = null;

                // Share text, in order of preference: the service's now-playing text (unless it is
                // the no_track placeholder) plus the item's url when shareable; otherwise the
                // list's current item; otherwise the app label.
                if (audioService != null && audioService.hasTrack()) {

                    final String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {

                        shareMessage = getString(R.string.listening_to, trackName);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl()) {

                        if (shareMessage.length() > 0) {

                            shareMessage += " ";
                        }

                        shareMessage += currentItem.url;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {

                    shareMessage = getString(R.string.listening_to, AppInfo.getLabel(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:

                // The shuffle options set the mode without a toast. found is false, so super's
                // result is returned.
                newMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.PlaylistMode.SHUFFLE :
                        Playlist.PlaylistMode.SEQUENTIAL;

                setShuffleMode(newMode, null);
                found = false;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:

                switch (item.getItemId()) {

                    case R.id.repeat_mode_off:

                        if (playlist != null) {

                            newRepeat = Playlist.RepeatMode.OFF;
                            setRepeatMode(newRepeat, null);
                        }

                        break;

                    case R.id.repeat_mode_single:

                        if (playlist != null) {

                            newRepeat = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newRepeat, null);
                        }

                        break;

                    case R.id.repeat_mode_all:

                        if (playlist != null) {

                            newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newRepeat, null);
                        }

                        break;
                }

                // The repeat options count as handled only with a playlist. Without one nothing
                // changes and super gets the item.
                found = playlist != null;
                break;

            case R.id.stop:

                if (audioService != null) {

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                break;

            default:

                found = false;
                break;
        }

        if (!found) {

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll row and player state on every pause.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Each added item carries the track index as its id and the action as its group, which is how
     * onContextItemSelected decodes the choice. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {

        if (playlist != null) {

            if (!playlist.isValidIndex(trackIndex)) {

                return;
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {

                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }

            else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only where hasTelephony is true, meaning the device reports a
            // phone type or has no TelephonyManager at all.
            if (ringtoneEnabled && hasTelephony()) {

                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {

                menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {

                menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each time the menu opens, this checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int optionId;
        final Playlist.PlaylistMode shuffleMode;
        final Playlist.RepeatMode repeatMode;

        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            final SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {

                shuffleMode = getPlaylistMode();
                optionId = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;

                final MenuItem modeItem = subMenu.findItem(optionId);

                if (modeItem != null) {

                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            final SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {

                optionId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();

                switch (repeatMode) {

                    case ONE_TRACK:

                        optionId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        optionId = R.id.repeat_mode_all;
                        break;

                    default:

                        break;
                }

                final MenuItem modeItem = subMenu.findItem(optionId);

                if (modeItem != null) {

                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, copies the trackInfo fields into its views. For the progress dialog,
     * starts the lookup that suits the pending item: a stream download for live streams, asset
     * tags, or url tags.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG_ID:

                // The dialog is filled only while showingTrackInfo is set; otherwise it keeps its
                // earlier content.
                if (!showingTrackInfo || trackInfoView == null) {

                    return;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {

                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                // Populate the artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Every section follows the same rule: an empty value hides heading, separator and
                // text together, and a value shows all three.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                else {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Populate the album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                else {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Populate the year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                else {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Populate the SHOUTcast stats.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                else {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Populate the description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                else {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the new text is laid out and the
                        // scroll view has its height.
                        if (scrollView != null) {

                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;

            case GET_TRACK_INFO_DIALOG_ID:

                final AudioItem audioItem;

                // A recreated activity can show this dialog with no pending item. The removal and
                // toast are posted so they run after this prepare call returns.
                if ((audioItem = pendingTrackInfoItem) == null) {

                    if (handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Audio573377.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    return;
                }

                // For a live stream, info is fetched only when its url differs from lastFailedUrl.
                if (audioItem.type.isLiveStream()) {

                    // A live stream's info is fetched only when its uri differs from
                    // lastFailedUrl; otherwise empty info is shown at once.
                    if (differsFromLastFailedUrl(audioItem.url)) {

                        pendingTrackInfoItem = audioItem;

                        final TrackDownloader loader = new TrackDownloader(new Audio573377TrackInfoDownloadCallback(this, audioItem));

                        // The task is kept in trackInfoTask so cancelling the progress dialog can
                        // stop it.
                        trackInfoTask = loader;
                        loader.execute(new String[] { audioItem.url });
                        return;
                    }

                    // The url matches lastFailedUrl, so no fetch is started and a posted runnable
                    // handles the item instead.
                    handler.post(new Audio573377BasicTrackInfoRunnable(this, audioItem));
                    return;
                }

                pendingTrackInfoItem = audioItem;

                final InfoListener listener = new Audio573377TrackInfoListener(this, audioItem);

                // Asset tracks are opened from the app's assets, under the playlist folder when
                // there is one. For example, folder a and url b.mp3 open a/b.mp3.
                if (audioItem.isAsset()) {

                    final AssetTagTask assetTask = new AssetTagTask(listener);
                    trackInfoTask = assetTask;

                    try {

                        String uri = audioItem.url;
                        final String parentFolder = playlist != null ? playlist.folder : null;

                        if (parentFolder != null && !"".equals(parentFolder)) {

                            uri = parentFolder + "/" + uri;
                        }

                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(uri) });
                        return;
                    }

                    catch (final IOException e) {

                        // openFd throws for a missing asset or a compressed one. The lookup then
                        // ends and an error runnable is posted.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {

                            handler.post(new Audio573377TrackInfoErrorRunnable(this));
                        }

                        return;
                    }
                }

                // Any other track has its tags read from its url.
                final UrlTagTask fetchTask = new UrlTagTask(listener);
                trackInfoTask = fetchTask;
                fetchTask.execute(new String[] { audioItem.url });

                break;

            default:

                break;
        }
    }

    /**
     * A grant runs the ringtone change for the remembered track. A denial or any other code just
     * clears the pending request. An empty grantResults, as from an interrupted request, counts as
     * a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {

        switch (requestCode) {

            case STORAGE_REQUEST_RINGTONE:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case STORAGE_REQUEST_NOTIFICATION:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case STORAGE_REQUEST_ALARM:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * On return from the background with an expandable playlist, it expands again if the manager's
     * status is EXPANDED, reloads the file if SAVED, and otherwise leaves the list as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            final PlaylistStatus status = Audio573377_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                loadPlaylistFromResources();
            }

            else if (status == PlaylistStatus.SAVED) {

                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the menu flags and the status text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {

            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll is read only while it shows; otherwise the last stored value is
        // saved.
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only if not already done, then
     * draws the controls from whatever is known.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with an intent carrying the START action, and serviceBinding marks the call as in
        // flight until onServiceConnected.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            final Intent intent = new Intent("com.bravetra.faycelsghir.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {

            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters and nulls it,
        // so the next onStart registers it again.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.bravetra.faycelsghir.broadcast.STATE_CHANGED");

            filter.addAction("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravetra.faycelsghir.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.bravetra.faycelsghir.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.player.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.example.player.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs again in onServiceConnected, once the service can be reached.
        bindPlaybackUi();
    }

    /**
     * Saves an expandable playlist, stops the sync, and undoes the bindings and registrations done
     * in onStart.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is written back unless the manager is already saving.
        if (playlistExpandable && !Audio573377_PlaylistManager.isSaving(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {

            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBinding) {

            unbindService(playlistServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The views are dropped so the next bind looks them up again, and a pending progress tick
        // finds no seek bar and ends.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * -1 means no heading color, so the control bar keeps its background; the icons are recolored
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int headingColor, int color) {

        if (headingColor != -1) {

            toolbarColor = headingColor;

            LinearLayout layout;

            if ((layout = (LinearLayout)findViewById(R.id.music_controls)) != null) {

                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist after that, restores the
     * saved scroll row, then starts a pending auto-play. Auto-play happens only if the service is
     * stopped, or paused on another playlist; a service that is playing, or paused on this
     * playlist, is left alone.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio573377));
        }

        else {

            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        // Each new playlist starts a cache sync, so its rows show the current download states.
        if (audioCacheService != null) {

            startCacheSync();
        }

        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {

            listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist == null || audioService == null) {

            return;
        }

        if (autoPlayTrack >= 0) {

            boolean current = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !current)) {

                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }

        else if (autoPlayPending) {

            boolean current = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !current)) {

                playTrackAt(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * The playlist reaches the manager through its static current playlist, not through the
     * intent; the intent only names the file.
     */
    private void savePlaylist() {

        final Intent intent = new Intent(
                "com.example.faycelsghir.Audio573377.PlaylistManager.action.SAVE", null,
                this, Audio573377_PlaylistManager.class);

        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.FILENAME",
                "Audio573377_playlist.json");
        Audio573377_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with a builder playlist that has the path, modes and owner but no tracks
     * from resources. Then it asks the manager to expand the four resource arrays and save the
     * result, which arrives as PLAYLIST_EXPANDED.
     */
    private void loadPlaylistFromResources() {

        Intent intent = new Intent(
                "com.example.faycelsghir.Audio573377.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573377_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio573377/playlist_1013396_869645_573377";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio573377_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573377_track_files);

        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573377_track_titles);

        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573377_track_descriptions);

        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573377_track_types);

        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.FILENAME",
                "Audio573377_playlist.json");
        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Settings.System.canWrite exists from API 23 on; older versions count as allowed.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a device reporting PHONE_TYPE_NONE
     * loses the ringtone option.
     */
    private boolean hasTelephony() {

        final TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's preferences.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 (an empty list, or no row fully shown) is stored as 0.
            if (listIndex == -1) {

                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {

                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {

                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getModePreferences() {

        return getSharedPreferences(PREFERENCE_FILENAME_V2, MODE_PRIVATE);
    }

    /**
     * Uses the stored name, or SEQUENTIAL when none is stored. The playlist, the service and then
     * SEQUENTIAL are consulted only when no mode came from preferences.
     */
    private Playlist.PlaylistMode getPlaylistMode() {

        Playlist.PlaylistMode mode = null;
        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {

            mode = Playlist.PlaylistMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.shuffleMode;
            }

            else if (audioService != null) {

                mode = audioService.getShuffleMode();
            }

            else {

                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getPlaylistMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {

            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.repeatMode;
            }

            else if (audioService != null) {

                mode = audioService.getRepeatMode();
            }

            else {

                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * True whenever the service holds a playlist that matches this one, paused or stopped
     * included, not only while audio plays.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean isPlaylist = false;

        if (audioService != null) {

            if (playlist != null) {

                isPlaylist = playlist.matches(audioService.getPlaylist());
            }
        }

        return isPlaylist;
    }

    /**
     * Has two states. With no service, or another playlist in it, the controls reset to an idle
     * no_track look. Otherwise the bar is enabled and filled from the service, and a progress loop
     * starts while it plays.
     */
    private void bindPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }

            else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The maximum is the duration in the same units the service uses for position,
                    // so progress maps onto it directly.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when no title view is cached or the shown
                    // title is empty or the placeholder, so text already shown from a broadcast or
                    // an error stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    else {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {

                        setTotalTimeText(TimeFormatter.format(duration));
                    }

                    else {

                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }

                else {

                    seekBar.setProgress(0);
                }

                // A drag seeks the service only when it holds this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {

                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The view is looked up on first use and cached, which is also what makes the blink and
     * stopBlinking work.
     */
    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {

            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {

        if (totalTimeView == null) {

            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {

            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the newest title.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {

            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it also forces the view
     * visible, since a blink may have stopped while the view was hidden.
     */
    private void stopBlinking() {

        if (blinkController != null && currentTimeView != null) {

            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the index current in the list. If the adapter returns an item for it and the service
     * is known, it hands the playlist to the service and starts PLAY for that index; with no item,
     * only the list index changes.
     */
    private void playTrackAt(final int trackIndex) {

        if (playlist != null) {

            playlist.setCurrentIndex(trackIndex);
        }

        // Get the PlaylistAdapter.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem item = (adapter == null) ? null : adapter.getItem(trackIndex);

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.bravetra.faycelsghir.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the title view makes bindPlaybackUi take the new track's title from the
            // service.
            trackTitleView = null;

            // If not bound, it binds again with the play intent and waits for onServiceConnected;
            // otherwise the controls are redrawn now.
            if (!serviceBound) {

                serviceBinding = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }

            else {

                bindPlaybackUi();
            }
        }
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public void onItemClick(final int trackIndex) {

        if (trackIndex < 0) {

            return;
        }

        playTrackAt(trackIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to load the saved JSON file, passing the file name and maxAgeMillis;
     * onCreate passes 0 when track info was open.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {

        final Intent intent = new Intent(
                "com.example.faycelsghir.Audio573377.PlaylistManager.action.LOAD", null,
                this, Audio573377_PlaylistManager.class);

        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.FILENAME",
                "Audio573377_playlist.json");
        intent.putExtra("com.example.faycelsghir.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Expands the refresh action view if the menu exists; otherwise it records the request in
     * refreshInProgress for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {

        boolean pending;

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        else {

            pending = true;
        }

        refreshInProgress = pending;
    }

    /**
     * Collapses the refresh action view if there is one and clears the recorded request.
     */
    private void stopRefreshIndicator() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * With a title: title Song, album A and year Y give Song (A, Y); artist B alone gives Song
     * (B); all three give Song (A, B, Y).
     */
    private String buildNowPlayingText(final AudioItem item) {

        String text = "";

        if (item != null) {

            final String trackName = item.title;

            if (trackName != null && trackName.length() > 0) {

                text = trackName;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {

                    text += " (";

                    if (hasAlbum) {

                        text += album;

                        if (hasArtist) {

                            text += ", " + artist;
                        }

                        if (hasYear) {

                            text += ", " + year;
                        }
                    }

                    else if (hasArtist) {

                        text += artist;

                        if (hasYear) {

                            text += ", " + year;
                        }
                    }

                    else if (hasYear) {

                        text += year;
                    }

                    text += ")";
                }

                // A shareable url follows after a space.
                if (item.hasShareableUrl()) {

                    if (text.length() > 0) {

                        text += " ";
                    }

                    text += item.url;
                }
            }

            else {

                // Without a title the url alone is used, and with neither the text is empty.
                final String uri = item.url;

                if (uri != null && uri.length() > 0) {

                    text = item.url;
                }
            }
        }

        // The text is always wrapped in the listening_to string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Lets helper classes that hold the activity show the info from a download result's trackInfo.
     */
    static void showTrackInfo(final Audio573377 audio, final AudioItem item, final DownloadResult result) {

        audio.showTrackInfo(item, result.trackInfo);
    }

    /**
     * Ends the lookup, as showTrackInfo does, so a cancel of the progress dialog no longer cancels
     * it.
     */
    static void endTrackInfoLookup(final Audio573377 audio) {

        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
    }

    /**
     * Dialog 2 is built again on showDialog, and onPrepareDialog binds the fields into it.
     */
    static void removeTrackInfoDialog(final Audio573377 audio) {

        audio.removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * The new info opens at its top.
     */
    static void resetTrackInfoScroll(final Audio573377 audio) {

        audio.trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup at once, then posts the dialog swap: the progress dialog goes, the fields
     * are filled and the info dialog opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo metaData) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String lineSeparator = System.getProperty("line.separator");

                    String description = "";

                    // TrackInfo.empty() is compared by identity, so only that shared instance
                    // counts as no info.
                    if (metaData == null || metaData == TrackInfo.empty()) {

                        trackInfoTitle = item.title;
                    }

                    else {

                        // A stream song title goes under the item title after a blank line; an
                        // empty song title leaves the item title alone.
                        trackInfoTitle = metaData.getSongTitle().length() > 0 ?
                                (item.title + lineSeparator + lineSeparator + metaData.getSongTitle())
                                : item.title;
                    }

                    if (metaData != null && metaData != TrackInfo.empty()) {

                        // streamStatus 0 reads as offline and any other value as online, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        description = getString(metaData.streamStatus == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online) +
                                lineSeparator + getString(R.string.metadata_current_listeners,
                                metaData.currentListeners, metaData.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners,
                                metaData.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metaData.bitrate);
                    }

                    trackInfoShoutcast = description;
                    // Artist, album and year are set empty, so those sections stay hidden for this
                    // result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    differsFromLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for the ringtone slot. The first failure shows its toast and
     * returns.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int type) {

        String message;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {

            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        else if (playlist == null) {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        else if (item.type.isLiveStream()) {

            message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();

            return;
        }

        // On success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
        // type, and reports back by local broadcast.
        final Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other throws, so callers
     * must pass one of them.
     */
    private String getRingtoneTypeLabel(final int type) {

        int id;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:

                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                id = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Works out the active and inactive colors, then tints the play, pause, prev and next icons,
     * the title and both time labels with the active color, and the shuffle and repeat indicators
     * with the inactive one.
     */
    private void applyThemeColors(int toolbarColor) {

        int toolbarTheme;

        // The parameter hides the field of the same name. With -1, primaryColor comes from the
        // toolbar theme's control color, and stays unchanged when the theme attribute is missing.
        if (toolbarColor == -1) {

            if ((toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme)) != 0) {

                primaryColor = toolbarColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this,
                        toolbarTheme));
            }
        }

        else {

            primaryColor = toolbarColor;
        }

        // tintColor is the theme's inactive color derived from primaryColor, or primaryColor
        // itself without a toolbar theme.
        tintColor = primaryColor;

        if ((toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)) != 0) {

            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
                primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);

        if (playImage != null) {

            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (pauseImage != null) {

            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {

            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {

            textView.setTextColor(primaryColor);
        }

        ImageView indicator = (ImageView)findViewById(R.id.prev);

        if (indicator != null) {

            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.next);

        if (indicator != null) {

            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {

            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows pause only when the flag is set and the service holds this playlist, otherwise play;
     * when both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        boolean playing = isPlaying;
        boolean current = playing && isPlayingCurrentPlaylist();

        playing = current;

        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            if (playing) {

                playButton.setVisibility(View.GONE);
            }

            else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (playing) {

                pauseButton.setVisibility(View.VISIBLE);
            }

            else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean differsFromLastFailedUrl(final String trackInfoUri) {

        // True for any non-null uri other than lastFailedUrl; a null lastFailedUrl makes every uri
        // new.
        return trackInfoUri != null && !trackInfoUri.equals(lastFailedUrl);
    }

    /**
     * True only when the cache is bound and the path is non-empty and exists on disk.
     */
    private boolean isCachedFilePresent(final String path) {

        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Records the request, then runs it at once if storage writing is granted. Otherwise it asks
     * directly, or first explains in a dialog when the system says a rationale is due; the answer
     * comes to onRequestPermissionsResult under the same request code.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio573377.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Granted: the request code picks the RingtoneManager type.
        switch (requestCode) {

            case STORAGE_REQUEST_RINGTONE:

                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case STORAGE_REQUEST_NOTIFICATION:

                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case STORAGE_REQUEST_ALARM:

                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:

                break;
        }

        // Cleared here only on the direct path; the asking paths clear it when their result
        // arrives.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The result
     * returns to onActivityResult as REQUEST_SET_MODE, which continues with the storage check.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.bravetra.faycelsghir"));
                        startActivityForResult(intent, REQUEST_SET_MODE);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialogInterface) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by which. Back or an outside touch
     * goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
                cancelListener).create().show();
    }

    /**
     * Applies the mode to the list's playlist and to the service's, reshuffles on SHUFFLE, redraws
     * the indicator, stores the mode and shows any toast. Switching to SEQUENTIAL only sets the
     * field and does not restore an order.
     */
    private void setShuffleMode(final Playlist.PlaylistMode mode, final String toastMessage) {

        if (playlist != null) {

            playlist.shuffleMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {

                playlist.shuffle();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        // The service's copy is reshuffled only when its order does not match the list's after the
        // list's shuffle.
        final Playlist current =
                audioService != null ? audioService.getPlaylist() : null;

        if (current != null) {

            current.shuffleMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {

                if (playlist == null || !current.hasSameOrder(playlist)) {

                    current.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {

            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {

            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service, then the list's playlist, then the indicator and preferences,
     * and shows any toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {

        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {

            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {

            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and paints it with primaryColor; any other mode resets
     * the shuffle icon in tintColor.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode mode) {

        final ImageButton indicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {

            switch (mode) {

                case SHUFFLE:

                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the repeat icon in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {

            switch (mode) {

                case OFF:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));

                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses the one Toast, so a new message replaces the shown one.
     */
    private void showToast(final String message) {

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

    // Hands a freshly loaded playlist to the audio service, keeping the current track when the
    // service is already playing an equivalent playlist.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            final Playlist current = audioService.getPlaylist();

            if (current != null) {

                Playlist.ensureLoaded();

                // If the service holds a playlist identical to the activity's, no index is
                // remapped. If it holds one that does not match the new playlist, the method
                // returns and the service keeps its own.
                if (!current.isIdentical(playlist)) {

                    if (!current.matches(newPlaylist)) {

                        return;
                    }

                    int currentTrackIndex = current.getCurrentIndex();

                    // The service's current item is found in the new playlist by item, then by
                    // url. For example, a track that moved from row 3 to row 5 after expansion is
                    // found at 5 and made current.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            current.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {

                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null) {

                            currentTrackIndex = newPlaylist.indexOf(item);

                            if (currentTrackIndex == -1) {

                                currentTrackIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }

                        else {

                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex)) {

                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copies the service's state so the list shows the same play state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.bravetra.faycelsghir.SetRingtoneService.RINGTONE_SET".equals(action)) {

                return;
            }

            else if ("com.bravetra.faycelsghir.SetRingtoneService.ERROR".equals(action)) {

                return;
            }
        }
    }

    /**
     * Receives the manager's results: loaded and expanded playlists replace the list and follow
     * the service, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Decided before the swap: the service follows the list when it is bound and
                // either has no playlist or holds one matching the old list.
                final boolean current = audioService != null &&
                    (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                // The stored modes are read first and stamped on the loaded playlist, so the
                // user's choice overrides what was in the file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();

                final Playlist p = Audio573377_PlaylistManager.getCurrentPlaylist();

                if (p != null) {

                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to the file right away.
                    savePlaylist();

                    // A service that followed the list moves onto the new instance, even when
                    // syncWithServicePlaylist returned early.
                    if (current) {

                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    bindPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {

                        if (blinkController != null) {

                            blinkController.start();
                        }
                    }
                }

                return;
            }

            else if ("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No usable saved file, so it falls back to expanding from resources, which also
                // shows the spinner.
                loadPlaylistFromResources();
                return;
            }

            else if ("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handling as a load, but without saving, since the expand request already
                // asked the manager to save.
                final boolean current = audioService != null &&
                    (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();

                final Playlist p = Audio573377_PlaylistManager.getCurrentPlaylist();

                if (p != null) {

                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (current) {

                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshIndicator();
                return;
            }

            else if ("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

                return;
            }

            else if ("com.example.faycelsghir.Audio573377.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                final String status =
                        intent.getStringExtra("com.example.faycelsghir.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs
                    // action, which is stopping the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:

                            stopRefreshIndicator();
                            return;

                        default:

                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // A track's offline state changed, or the offline index was read (then the cache sync
        // runs on it), so the rows are redrawn.
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if ("com.example.player.AudioCache.broadcast.LOADED".equals(intent.getAction())) {

                startCacheSync();
            }

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this list keeps its idle controls.
            if (!isPlayingCurrentPlaylist()) {

                return;
            }

            if ("com.bravetra.faycelsghir.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.bravetra.faycelsghir.extra.STATE");

                final int playerType = intent.getIntExtra("com.bravetra.faycelsghir.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState name for valueOf.
                switch (AudioService.PlayerState.valueOf(state)) {

                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped resets the bar and the time, and sets the title to empty unless the
                    // placeholder is showing.
                    case Stopped:

                        if (seekBar == null) {

                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }

                        break;

                    // Playing redraws the whole control area, which also restarts the
                    // once-a-second progress loop.
                    case Playing:

                        bindPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused blinks the time until another state stops it.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkController != null) {

                            blinkController.start();
                        }

                        break;

                    default:

                        break;
                }

                // Rows are redrawn after every state change so each one can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.bravetra.faycelsghir.broadcast.POSITION_CHANGED".equals(action)) {

                // The position arrives in the SEEK_POSITION extra and moves both the bar and the
                // time label.
                if (seekBar != null) {

                    int progress = intent.getIntExtra("com.bravetra.faycelsghir.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            else if ("com.bravetra.faycelsghir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text shows the placeholder. Text arriving while the service is stopped
                // sets the title to empty, unless the placeholder is showing.
                String status = intent.getStringExtra("com.bravetra.faycelsghir.extra.NOW_PLAYING_TEXT");

                if (status == null || status.length() == 0) {

                    status = getString(R.string.no_track);
                }

                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    status = "";
                }

                setTrackTitle(status);
            }

            else if ("com.bravetra.faycelsghir.broadcast.TRACK_CHANGED".equals(action)) {

            }

            else if ("com.bravetra.faycelsghir.broadcast.ERROR".equals(action)) {

                // An error message takes the title line.
                final String errorMessage =
                        intent.getStringExtra("com.bravetra.faycelsghir.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Matches each list item's cache record against the disk and the player in the background, and
     * redraws the list when anything changed. An item stays marked downloaded only while the cache
     * is available and its file still exists.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(final Object[] parameters) {

            boolean changed = false;

            // Without a playlist or a bound cache there is nothing to check, so it returns false.
            if (playlist == null || audioCacheService == null) {

                if (playlist != null) {

                    final AudioCacheService service = audioCacheService;
                }

                return Boolean.valueOf(changed);
            }

            // With keepCached false, every downloaded mark is cleared or reset below;
            // downloadQueued gates starting queued downloads.
            final boolean keepCached = NetworkUtils.isCacheAvailable();
            final boolean downloadQueued = NetworkUtils.isDownloadAllowed();

            // Without a service only download marks are checked: a cached item whose file is gone
            // is unmarked, and a DOWNLOADED item is either confirmed as cached or reset to NONE.
            if (audioService == null) {

                final int itemCount = playlist.size();

                for (int i = 0; i < itemCount && !isCancelled(); i++) {

                    final AudioItem audioItem = playlist.getItem(i);

                    if (audioItem != null) {

                        final String uri = audioItem.url;

                        if (audioCacheService.isItemReady(uri)) {

                            final CacheItem cacheItem = audioCacheService.getItemInfo(uri);

                            if (cacheItem.cached) {

                                if (keepCached && isCachedFilePresent(cacheItem.filePath)) {

                                    // Still valid, so it is skipped without counting a change.
                                    continue;
                                }

                                audioCacheService.setItemDownloaded(uri, false);
                            }

                            else {

                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                    continue;
                                }

                                if (keepCached && isCachedFilePresent(cacheItem.filePath)) {

                                    audioCacheService.setItemDownloaded(uri, true);
                                }

                                else {

                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            else {

                // With a service the same checks run, queued downloads are started when allowed,
                // and play marks move to the service's current track.
                final boolean current = playlist.matches(audioService.getPlaylist());

                // With another list in the service, each row is compared with AudioItem.empty(),
                // and matchingEpisode is then expected to be false.
                final AudioItem currentItem = current ? audioService.getCurrentItem() :
                    AudioItem.empty();

                final int itemCount = playlist.size();

                for (int i = 0; i < itemCount && !isCancelled(); i++) {

                    final AudioItem audioItem = playlist.getItem(i);

                    if (audioItem != null) {

                        final String uri = audioItem.url;

                        final boolean matchingEpisode = audioItem.isSameTrack(currentItem);

                        if (audioCacheService.isItemReady(uri)) {

                            final CacheItem cacheItem = audioCacheService.getItemInfo(uri);

                            if (cacheItem.cached) {

                                if (!(keepCached && isCachedFilePresent(cacheItem.filePath))) {

                                    audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }

                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (keepCached && isCachedFilePresent(cacheItem.filePath)) {

                                    audioCacheService.setItemDownloaded(uri, true);
                                }

                                else {

                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED items start downloading only when downloads are allowed and
                            // the item is cacheable and not live. Otherwise a PLAYING or STREAMING
                            // mark on any row other than the service's current track becomes
                            // STOPPED.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                                    audioCacheService.download(audioItem.url);
                                }
                            }

                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState ==
                                    CacheItem.CacheState.STREAMING) && (!current || !matchingEpisode)) {

                                audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its mark as it is.
                        if (current && matchingEpisode) {

                            if (audioService.isPlaying()) {

                                audioCacheService.setItemStatus(uri, audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                changed = true;
                            }

                            else if (audioService.isPaused()) {

                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        /**
         * Redraws only for a task that was not cancelled and found changes.
         */
        @Override
        protected final void onPostExecute(final Object result) {

            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null) {

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
