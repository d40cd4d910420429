package com.selririx.lagunatal2018;

import android.os.AsyncTask;

/**
 * Base of the background fetches behind the track info dialog. The screens keep the running one
 * in a field of this type and stop it with cancel(true); a cancelled task calls no listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
