package com.selririx.lagunatal2018;

import android.widget.Toast;

final class Audio447749$19 implements Runnable {
    Audio447749$19(Audio447749 audio447749)
    {
        this$0 = audio447749;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
    final Audio447749 this$0;
}
