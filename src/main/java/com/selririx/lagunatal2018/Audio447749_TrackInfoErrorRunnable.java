/*
 * When track info cannot be fetched, dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info message.
 */
package com.selririx.lagunatal2018;

import android.widget.Toast;

final class Audio447749_TrackInfoErrorRunnable implements Runnable {
    Audio447749_TrackInfoErrorRunnable(Audio447749 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audio447749 owner;
}
