/*
 * Track-info listener for one AudioItem that fills the player's info fields and opens dialog 2
 * after removing dialog 3. Title and path always come from the item; artist, album and genre come
 * from the result; comment is always empty.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231043_01fc41bfaa_033df51244$17 implements TrackInfoListener {
    final Audioplayer_1579231043_01fc41bfaa_033df51244 outer;
    final AudioItem item;

    Audioplayer_1579231043_01fc41bfaa_033df51244$17(Audioplayer_1579231043_01fc41bfaa_033df51244 audioplayer,
            AudioItem audioitem) {
        super();
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        com.ixlerel.dev6716.app121229.Audioplayer_1579231043_01fc41bfaa_033df51244.access$5300(outer);
        
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        com.ixlerel.dev6716.app121229.Audioplayer_1579231043_01fc41bfaa_033df51244.access$5100(outer);
        outer.infoDialogRequested = true;
        com.ixlerel.dev6716.app121229.Audioplayer_1579231043_01fc41bfaa_033df51244.access$5500(outer);
        outer.showDialog(2);
    }
}
