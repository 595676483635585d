/*
 * Receives track info for one audio item, fills the activity's track info fields, then shows
 * dialog 2 after removing dialog 3.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230944_f6784d3a4d_f41e49da01$17 implements TrackInfoListener
{

    Audioplayer_1579230944_f6784d3a4d_f41e49da01$17(Audioplayer_1579230944_f6784d3a4d_f41e49da01 audioplayer_1579230944_f6784d3a4d_f41e49da01, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1579230944_f6784d3a4d_f41e49da01;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // resetTrackInfoFields runs first, so the title and description set after it from the item
        // are not cleared.
        outer.removeDialog(3);
        outer.resetTrackInfoFields();
        outer.trackInfoTitle = item.title;
        // A null result still shows the panel, with artist, album and year blanked rather than
        // left over from an earlier track.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoPanel();
        outer.showingTrackInfo = true;
        // The view is prepared only after every field is set and the panel is applied.
        outer.prepareTrackInfoView();
        outer.showDialog(2);
    }

    final Audioplayer_1579230944_f6784d3a4d_f41e49da01 outer;
    final AudioItem item;
}
