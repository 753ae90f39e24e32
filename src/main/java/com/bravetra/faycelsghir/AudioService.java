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
        return null;
    }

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
