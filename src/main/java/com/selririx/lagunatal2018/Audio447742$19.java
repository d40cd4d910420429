package com.selririx.lagunatal2018;

import android.widget.Toast;

final class Audio447742$19 implements Runnable {

    final Audio447742 this$0;

    Audio447742$19(Audio447742 audio) {
        this.this$0 = audio;

    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure. The info fields and infoReady are left
        // untouched.
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
