/*
 * Receives the result of a track info request for one AudioItem, fills the host's track info
 * fields from that result and from the item, and then shows dialog 2.
 */
package com.ixlerel.dev6716.app121229;

final class AudioplayerInfoCallback implements TrackInfoListener {
  final Audioplayer_1579230604_7c38258529_fe2baabc74 outer;
  private final AudioItem item;

  AudioplayerInfoCallback(final Audioplayer_1579230604_7c38258529_fe2baabc74 host,
                              final AudioItem item) {
    this.outer = host;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this.outer.removeDialog(3);
    this.outer.cancelTrackInfoRequest();
    this.outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (info != null) {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    // All fields are set before updateTrackInfo and showDialog(2), so the dialog is built from the
    // new values.
    this.outer.updateTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
