package com.selririx.lagunatal2018;

import android.widget.Toast;

final class Audio447751_TrackInfoErrorRunnable implements Runnable {
   final Audio447751 this$0;
   
   Audio447751_TrackInfoErrorRunnable(Audio447751 audio) {
      this.this$0 = audio;
   }
   
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed first so the message is not
      // hidden behind it.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
