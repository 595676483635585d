/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579230445_0c5915954d_654c57356a$19
    implements Runnable
{
    final Audioplayer_1579230445_0c5915954d_654c57356a this$0;

    Audioplayer_1579230445_0c5915954d_654c57356a$19(Audioplayer_1579230445_0c5915954d_654c57356a audioplayer1579230445_0c5915954d_654c57356a)
    {
        this$0 = audioplayer1579230445_0c5915954d_654c57356a;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
