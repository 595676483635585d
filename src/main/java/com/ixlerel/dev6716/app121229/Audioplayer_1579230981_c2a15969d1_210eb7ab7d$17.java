/*
 * Fills the owner's track-info fields from one AudioItem plus an optional TrackInfo, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; a null trackInfo
 * leaves artist, album and year empty, and the shoutcast field is always cleared.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230981_c2a15969d1_210eb7ab7d$17
  implements TrackInfoListener
{
  final Audioplayer_1579230981_c2a15969d1_210eb7ab7d owner;
  final AudioItem item;

  Audioplayer_1579230981_c2a15969d1_210eb7ab7d$17(Audioplayer_1579230981_c2a15969d1_210eb7ab7d owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    // The flag is set and refresh is stopped before showDialog, so both are in place when dialog 2
    // opens.
    this.owner.showingTrackInfo = true;
    this.owner.stopTrackInfoRefresh();
    this.owner.showDialog(2);
  }
}
