/*
 * Fills the outer player's track-info fields for one captured AudioItem, then replaces dialog 3
 * with dialog 2. The title and description come from the item, and artist, album and year come
 * from the TrackInfo result. The Shoutcast field is always blanked.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230445_0c5915954d_654c57356a$17 implements TrackInfoListener
{
    final Audioplayer_1579230445_0c5915954d_654c57356a this$0;
    final AudioItem val$item;
    
    Audioplayer_1579230445_0c5915954d_654c57356a$17(Audioplayer_1579230445_0c5915954d_654c57356a audioplayer1579230445_0c5915954d_654c57356a, AudioItem audioitem)
    {
        this$0 = audioplayer1579230445_0c5915954d_654c57356a;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1579230445_0c5915954d_654c57356a.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result blanks the fields, so dialog 2 does not show values left over from an
            // earlier item.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields are all assigned before access$5100 and showDialog(2) run, so those calls
        // read this item's values.
        Audioplayer_1579230445_0c5915954d_654c57356a.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1579230445_0c5915954d_654c57356a.access$5500(this$0);
        this$0.showDialog(2);
    }
}
