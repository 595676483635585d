/*
 * Fills the player's track-info fields when details arrive for one item, then shows them in order:
 * dialog 3 is removed, fields are reset and filled, views are refreshed, the showing flag is set,
 * the refresh animation starts and dialog 2 is shown.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231205_496ff3b74a_4b5e1b1682$17 implements TrackInfoListener {
  final Audioplayer_1579231205_496ff3b74a_4b5e1b1682 player;

  final AudioItem item;

  Audioplayer_1579231205_496ff3b74a_4b5e1b1682$17(
      Audioplayer_1579231205_496ff3b74a_4b5e1b1682 player, AudioItem item) {
    super();
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.player.removeDialog(3);
    Audioplayer_1579231205_496ff3b74a_4b5e1b1682.resetTrackInfo(this.player);
    this.player.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than left null.
    if (result != null) {
      this.player.trackInfoArtist = result.artist;
      this.player.trackInfoAlbum = result.album;
      this.player.trackInfoYear = result.year;
    }
    else {
      this.player.trackInfoArtist = "";
      this.player.trackInfoAlbum = "";
      this.player.trackInfoYear = "";
    }
    this.player.trackInfoShoutcast = "";
    this.player.trackInfoDescription = this.item.description;
    Audioplayer_1579231205_496ff3b74a_4b5e1b1682.refreshTrackInfoViews(this.player);
    this.player.showingTrackInfo = true;
    Audioplayer_1579231205_496ff3b74a_4b5e1b1682.startRefreshAnimation(this.player);
    this.player.showDialog(2);
  }
}
