package com.bravetra.faycelsghir;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * The player service. It plays the tracks of the playlist it is given (assets, remote files or
 * their cached copies, live streams) on a MediaPlayer, on the actions the screens send, and tells
 * them its state through local broadcasts. While it plays, it is in the foreground with a
 * notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String PREFIX = "com.bravetra.faycelsghir.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The cache index every screen shares; a track downloaded there is played from its file. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 5733;

    private static AudioService running;
    /** The playlist being played; null when none. */
    Playlist playlist;
    /** Position in milliseconds at which the next played track starts. */
    public int startOffset;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    private boolean autoResume;
    private String nowPlayingText = "";
    private String title;
    /** A played playlist that a manager is loading, and the track to play once it is there. */
    private volatile String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (running == this)
            running = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (intent.hasExtra(EXTRA_TITLE))
                title = intent.getStringExtra(EXTRA_TITLE);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (id != null && (playlist == null || !id.equals(playlist.id)) && loadIntent != null) {
                // Not the playlist we have: its manager loads it, and playlistLoaded plays it.
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(getString(R.string.error_no_playlist));
                }
            }
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            play(playlist.getCurrentIndex());
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREVIOUS; }
    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() { return playlist; }

    /** Sets the playlist to play; starts nothing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        pendingPlaylistId = null;
    }

    /** Whether a pause for a passing loss of audio focus ends when the focus comes back. */
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }
    public PlayerState getState() { return state; }
    public boolean isPlaying() { return state == PlayerState.Playing; }
    public boolean isPaused() { return state == PlayerState.Paused; }
    public boolean isStopped() { return state == PlayerState.Stopped; }
    public boolean isBuffering() { return state == PlayerState.Preparing; }
    /** A track is prepared, so it has a position and perhaps a duration. */
    public boolean hasTrack() { return state == PlayerState.Playing || state == PlayerState.Paused; }
    /** The current track plays from the network, not from an asset or a cached file. */
    public boolean isStreaming() { return streaming && state != PlayerState.Stopped; }
    public int getCurrentPosition() { return hasTrack() ? player.getCurrentPosition() : -1; }
    public int getDuration() { return hasTrack() ? player.getDuration() : -1; }
    public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
    public String getNowPlayingText() { return nowPlayingText; }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /** The playlist shuffles its own order; the player follows it. */
    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Plays the track at index (the current one if index is not valid); resumes it if paused. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index)) {
            start();
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        nowPlayingText = item.title != null ? item.title : "";
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
            String cached = cache != null && cache.isInCache(item.url) ? cache.getPath(item.url) : null;
            streaming = !item.isAsset() && (cached == null || !new File(cached).exists());
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
                player.setDataSource(streaming ? item.url : cached);
            setState(PlayerState.Preparing);
            player.prepareAsync();
        }
        catch (Exception e) {
            fail(e.getMessage());
        }
    }

    private void start() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    private void fail(String message) {
        release();
        setState(PlayerState.Stopped);
        sendError(message != null ? message : getString(R.string.error_playing_track));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startOffset > 0)
            mp.seekTo(startOffset);
        startOffset = 0;
        start();
    }

    /** The repeat mode decides what follows: the same track, the next one, or (at the end) none. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track));
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange < 0 && isPlaying()) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
        else if (focusChange > 0 && autoResume && isPaused()) {
            autoResume = false;
            start();
        }
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_player_notification)
                .setContentTitle(playlist.title != null ? playlist.title : title)
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Plays the pending track of a playlist its manager has loaded for it. */
    private void playLoaded(Playlist loaded) {
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    /**
     * A manager has loaded a playlist from its file. If it is the one being played, it takes the
     * place of the played one, which keeps its track and its shuffle and repeat modes. If it is
     * the one a PLAY action had it load, it becomes the played one and the asked track plays.
     */
    static synchronized void playlistLoaded(Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            final Playlist loaded = playlist;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(loaded);
                }
            });
            return;
        }
        if (service == null || playlist == null || !playlist.matches(service.playlist))
            return;
        AudioItem current = service.playlist.getCurrentItem();
        int index = current != null ? playlist.indexOfUrl(current.url) : -1;
        if (index != -1)
            playlist.setCurrentIndex(index);

        playlist.shuffleMode = service.playlist.shuffleMode;
        playlist.repeatMode = service.playlist.repeatMode;
        playlist.playerState = service.playlist.playerState;
        service.playlist = playlist;
    }

    /**
     * A manager has expanded a playlist into the given one, which keeps its id. If the expanded one
     * is being played, the new one takes its place as a loaded one does.
     */
    static synchronized void playlistExpanded(Playlist playlist) {
        playlistLoaded(playlist);
    }
}
