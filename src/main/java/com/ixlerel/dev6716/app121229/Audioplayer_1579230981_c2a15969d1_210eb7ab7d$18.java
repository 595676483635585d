/*
 * Shows the track-info dialog with no lookup result: it stops the refresh first, then sets only
 * the item's title and description, clears the other fields, and replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230981_c2a15969d1_210eb7ab7d$18
  implements Runnable
{
  final Audioplayer_1579230981_c2a15969d1_210eb7ab7d owner;
  final AudioItem item;

  Audioplayer_1579230981_c2a15969d1_210eb7ab7d$18(Audioplayer_1579230981_c2a15969d1_210eb7ab7d owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.stopTrackInfoRefresh();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
