/*
 * Subclasses implement only doInBackground; returning null ends the task without any listener
 * call.
 */
package com.ixlerel.dev6716.app121229;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. doInBackground works out the outcome and returns it as the
 * listener call to make; onPostExecute makes that call on the main thread. A task cancelled with
 * cancel(true) reports nothing.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, Runnable> {

    @Override
    protected void onPostExecute(Runnable outcome) {
        if (outcome != null) {
            outcome.run();
        }
    }
}
