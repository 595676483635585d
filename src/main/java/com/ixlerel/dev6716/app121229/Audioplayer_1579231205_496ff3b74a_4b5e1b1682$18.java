/*
 * Runnable that shows the track-info dialog for one item using only its title and description,
 * with artist, album, year and shoutcast text set to empty strings.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231205_496ff3b74a_4b5e1b1682$18 implements Runnable {
  final Audioplayer_1579231205_496ff3b74a_4b5e1b1682 player;

  final AudioItem item;

  Audioplayer_1579231205_496ff3b74a_4b5e1b1682$18(
      Audioplayer_1579231205_496ff3b74a_4b5e1b1682 player, AudioItem item) {
    super();
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    this.player.removeDialog(3);
    Audioplayer_1579231205_496ff3b74a_4b5e1b1682.resetTrackInfo(this.player);
    // Unlike the track-info callback, this starts the refresh animation before the fields are
    // filled and the views refreshed.
    Audioplayer_1579231205_496ff3b74a_4b5e1b1682.startRefreshAnimation(this.player);
    this.player.trackInfoTitle = this.item.title;
    this.player.trackInfoArtist = "";
    this.player.trackInfoAlbum = "";
    this.player.trackInfoYear = "";
    this.player.trackInfoShoutcast = "";
    this.player.trackInfoDescription = this.item.description;
    Audioplayer_1579231205_496ff3b74a_4b5e1b1682.refreshTrackInfoViews(this.player);
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  }
}
