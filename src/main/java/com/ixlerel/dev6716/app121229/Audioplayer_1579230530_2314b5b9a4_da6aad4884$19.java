/*
 * Removes dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579230530_2314b5b9a4_da6aad4884$19 implements Runnable {
    final   Audioplayer_1579230530_2314b5b9a4_da6aad4884 outer;
    Audioplayer_1579230530_2314b5b9a4_da6aad4884$19(Audioplayer_1579230530_2314b5b9a4_da6aad4884 outer) {

        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // Uses the outer object as the Context for the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
