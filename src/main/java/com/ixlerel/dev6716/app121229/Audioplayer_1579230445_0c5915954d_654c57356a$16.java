/*
 * Receives the stream-info result for one captured AudioItem and hands the result, together with
 * that item, to the outer player through access$3300. On error code -3 or -1 it keeps the error
 * text in the player's lastBadHtml field.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230445_0c5915954d_654c57356a$16 implements StreamInfoTask.ResultListener
{
    final Audioplayer_1579230445_0c5915954d_654c57356a this$0;
    final AudioItem val$item;
    
    Audioplayer_1579230445_0c5915954d_654c57356a$16(Audioplayer_1579230445_0c5915954d_654c57356a audioplayer1579230445_0c5915954d_654c57356a, AudioItem audioitem)
    {
        this$0 = audioplayer1579230445_0c5915954d_654c57356a;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        Audioplayer_1579230445_0c5915954d_654c57356a.access$3300(this$0, val$item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
