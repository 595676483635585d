/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem, with only its title and path
 * filled and the other info fields blank.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230315_1db779917c_10c61e2f6a$18
  implements Runnable
{
  final Audioplayer_1579230315_1db779917c_10c61e2f6a this$0;
  final AudioItem item;

  Audioplayer_1579230315_1db779917c_10c61e2f6a$18(Audioplayer_1579230315_1db779917c_10c61e2f6a paramAudioplayer_1579230315_1db779917c_10c61e2f6a, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1579230315_1db779917c_10c61e2f6a;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    // Here the refresh runs before the fields are filled and trackInfoShown is set, the reverse of
    // the TrackInfoListener path.
    this.this$0.refreshTrackInfo();
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    this.this$0.fillTrackInfo();
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
