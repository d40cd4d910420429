package com.selririx.lagunatal2018;

import android.widget.Toast;

final class Audio447751_TrackInfoErrorRunnable implements Runnable {
   final Audio447751 owner;
   
   Audio447751_TrackInfoErrorRunnable(Audio447751 owner) {
      this.owner = owner;
   }
   
   @Override
   public final void run() {
      this.owner.removeDialog(Audio447751.DIALOG_GETTING_TRACK_INFO);
      // The progress dialog is removed first so the message is not hidden behind it.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
