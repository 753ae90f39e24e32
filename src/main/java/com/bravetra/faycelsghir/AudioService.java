package com.bravetra.faycelsghir;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. So far it holds only what the playlist managers use: the playlist the
 * running instance plays, kept current when a manager loads or expands that playlist.
 */
public class AudioService extends Service {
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
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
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

    /** Position in milliseconds at which the next played track starts. */
    public int startOffset;

    private static AudioService running;
    /** The playlist being played; null when none. */
    Playlist playlist;
    /** Loads the playlist's saved file again (a manager's load intent); null when not known. */
    PendingIntent playlistLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREVIOUS; }
    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() { return playlist; }
    /** Sets the playlist to play; starts nothing. */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setAutoResume(boolean autoResume) { }
    public PlayerState getState() { return PlayerState.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean hasTrack() { return false; }
    public boolean isStreaming() { return false; }
    public boolean isBuffering() { return false; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
    public AudioItem getCurrentItem() { return null; }
    public String getNowPlayingText() { return null; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.PlaylistMode getShuffleMode() { return Playlist.PlaylistMode.SEQUENTIAL; }

    /**
     * A manager has loaded a playlist from its file. If it is the one being played, it takes the
     * place of the played one, which keeps its track and its shuffle and repeat modes.
     */
    static synchronized void playlistLoaded(Playlist playlist) {
        AudioService service = running;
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
     * A manager has expanded the given playlist into a new one, which it saves to the playlist's
     * file. If the given one is being played, the file is loaded again, which hands the new one on
     * through playlistLoaded (the manager's jobs run one at a time, so the load follows the save).
     */
    static synchronized void playlistExpanded(Playlist playlist) {
        AudioService service = running;
        if (service == null || playlist == null || !playlist.matches(service.playlist) || service.playlistLoadIntent == null)
            return;
        try {
            service.playlistLoadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
