package com.selririx.lagunatal2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. So far only what the playlist managers need: the two hooks they call on
 * their worker thread, and the player states that a Playlist mirrors.
 */
public class AudioService extends Service {

    /** Names are CamelCase: the screens read them back with valueOf from the STATE extra. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** A manager has read a fresh copy of a playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A manager has expanded the given (seed) playlist; its new version is the manager's current one. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
