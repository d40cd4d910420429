package com.selririx.lagunatal2018;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast instead of opening track info.
 */
final class Audio447745_TrackInfoErrorRunnable implements Runnable {
    final Audio447745 owner;

    Audio447745_TrackInfoErrorRunnable(Audio447745 paramAudio447745)
    {
      owner = paramAudio447745;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
