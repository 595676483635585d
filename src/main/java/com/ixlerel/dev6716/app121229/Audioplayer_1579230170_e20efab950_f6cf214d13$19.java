/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579230170_e20efab950_f6cf214d13$19
    implements Runnable {

        final Audioplayer_1579230170_e20efab950_f6cf214d13 this$0;

        Audioplayer_1579230170_e20efab950_f6cf214d13$19(Audioplayer_1579230170_e20efab950_f6cf214d13 this$0) {
                this.this$0 = this$0;
        }

        @Override
        public final void run() {
                this$0.removeDialog(3);
                // The owning object is passed as the Context that the toast needs.
                Toast.makeText(this$0,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
        }
}
