/*
 * Runnable that shows dialog 2 for an AudioItem without fetched details. It drops dialog 3,
 * cancels any pending track info request, fills only the title and description, and leaves artist,
 * album, year and the shoutcast field empty.
 */
package com.ixlerel.dev6716.app121229;

final class AudioplayerShowDialogTask implements Runnable {
  final Audioplayer_1579230604_7c38258529_fe2baabc74 outer;
  private final AudioItem item;

  AudioplayerShowDialogTask(final Audioplayer_1579230604_7c38258529_fe2baabc74 host,
                                final AudioItem item) {
    this.outer = host;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.cancelTrackInfoRequest();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    this.outer.updateTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
