/*
 * Shows dialog 2 for a captured AudioItem without any looked-up info: only the item's title and
 * description are filled, and every other track field is set to empty.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230445_0c5915954d_654c57356a$18
    implements Runnable
{
    final Audioplayer_1579230445_0c5915954d_654c57356a this$0;
    final AudioItem val$item;

    Audioplayer_1579230445_0c5915954d_654c57356a$18(Audioplayer_1579230445_0c5915954d_654c57356a audioplayer1579230445_0c5915954d_654c57356a, AudioItem audioitem)
    {
        this$0 = audioplayer1579230445_0c5915954d_654c57356a;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1579230445_0c5915954d_654c57356a.access$5300(this$0);
        Audioplayer_1579230445_0c5915954d_654c57356a.access$5500(this$0);
        // Unlike the TrackInfo listener, access$5500 runs here before the fields are set.
        this$0.trackInfoTitle = val$item.title;
        // Blanking the fields keeps values from the previously shown item out of dialog 2.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audioplayer_1579230445_0c5915954d_654c57356a.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
