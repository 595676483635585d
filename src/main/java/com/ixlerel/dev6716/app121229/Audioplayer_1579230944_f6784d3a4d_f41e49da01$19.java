/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579230944_f6784d3a4d_f41e49da01$19 implements Runnable
{

    Audioplayer_1579230944_f6784d3a4d_f41e49da01$19(Audioplayer_1579230944_f6784d3a4d_f41e49da01 audioplayer_1579230944_f6784d3a4d_f41e49da01)
    {
        super();
        outer = audioplayer_1579230944_f6784d3a4d_f41e49da01;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity is the toast's context, so the message comes from its resources.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1579230944_f6784d3a4d_f41e49da01 outer;
}
