/*
 * Dismisses the owner activity's dialog 3 and shows a toast with the unable_to_get_track_info
 * string, as a Runnable that can be posted to the UI thread.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final AudioplayerActivity owner;

    ToastErrorRunnable(AudioplayerActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
