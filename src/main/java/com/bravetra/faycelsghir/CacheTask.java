package com.bravetra.faycelsghir;

import android.os.AsyncTask;

/**
 * Base of the background tasks that look up a track's info for the track-info dialog. A screen
 * keeps the running one, so that cancelling the progress dialog or leaving the screen can stop it
 * with {@code cancel(true)}; a cancelled task reports nothing to its listener.
 */
abstract class CacheTask<P, R> extends AsyncTask<P, Void, R> {
}
