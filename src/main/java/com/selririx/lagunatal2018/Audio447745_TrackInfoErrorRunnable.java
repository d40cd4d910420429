package com.selririx.lagunatal2018;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports the failure in a toast instead of opening track info.
 */
final class Audio447745_TrackInfoErrorRunnable implements Runnable {
    final Audio447745 owner;

    Audio447745_TrackInfoErrorRunnable(Audio447745 owner)
    {
      this.owner = owner;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(Audio447745.DIALOG_GET_TRACK_INFO);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
