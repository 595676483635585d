/*
 * Handles the track-info lookup for one AudioItem by closing dialog 3, resetting the outer
 * object's info state and filling its info fields. Title and path always come from the item;
 * artist, album and genre come from the TrackInfo. It then marks the info as shown, refreshes it
 * and opens dialog 2.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230315_1db779917c_10c61e2f6a$17
  implements TrackInfoListener
{
  final Audioplayer_1579230315_1db779917c_10c61e2f6a this$0;
  final AudioItem item;

  Audioplayer_1579230315_1db779917c_10c61e2f6a$17(Audioplayer_1579230315_1db779917c_10c61e2f6a paramAudioplayer_1579230315_1db779917c_10c61e2f6a, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1579230315_1db779917c_10c61e2f6a;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    this.this$0.infoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with blank artist, album and genre.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment field is always cleared; TrackInfo supplies no comment.
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    this.this$0.fillTrackInfo();
    this.this$0.trackInfoShown = true;
    this.this$0.refreshTrackInfo();
    this.this$0.showDialog(2);
  }
}
