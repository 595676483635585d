/*
 * Runs against the owning player to close its progress dialog and show a long toast saying the
 * track info could not be fetched.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

    final Audioplayer_1579230901_6e8bd24f8a_c1678107d5 owner;

    ErrorToastRunnable(Audioplayer_1579230901_6e8bd24f8a_c1678107d5 owner){
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // progress dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
