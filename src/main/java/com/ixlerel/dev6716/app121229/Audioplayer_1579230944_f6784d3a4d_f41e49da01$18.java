/*
 * Fallback that shows dialog 2 for one audio item with only its title and description, after
 * removing dialog 3 and setting every other track info field to an empty string.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230944_f6784d3a4d_f41e49da01$18 implements Runnable
{

    Audioplayer_1579230944_f6784d3a4d_f41e49da01$18(Audioplayer_1579230944_f6784d3a4d_f41e49da01 audioplayer_1579230944_f6784d3a4d_f41e49da01, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1579230944_f6784d3a4d_f41e49da01;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfoFields();
        // Unlike the track info listener, this prepares the view before the fields are filled in.
        outer.prepareTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoPanel();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1579230944_f6784d3a4d_f41e49da01 outer;
    final AudioItem item;
}
