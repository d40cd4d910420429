package com.selririx.lagunatal2018;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {}

    /** The player type to use; the app has one, its own streaming player. */
    static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
