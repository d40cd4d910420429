package com.selririx.lagunatal2018;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast instead of opening track info.
 */
final class Audio447748$19 implements Runnable {
        final Audio447748 owner;

    Audio447748$19(Audio447748 paramAudio447748)
    {
        owner = paramAudio447748;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
