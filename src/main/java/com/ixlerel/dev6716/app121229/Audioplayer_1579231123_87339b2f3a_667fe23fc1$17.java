/*
 * Fills the activity's track-info fields once details arrive for one item, removes dialog 3, then
 * shows dialog 2. Title and path always come from the item. Artist, album and genre come from the
 * result, or are blank when it is null. The comment is always blank, and trackInfoRequested is set
 * to true before the dialog is shown.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231123_87339b2f3a_667fe23fc1$17
  implements TrackInfoListener
{
  final Audioplayer_1579231123_87339b2f3a_667fe23fc1 activity;
  final AudioItem item;

  Audioplayer_1579231123_87339b2f3a_667fe23fc1$17(Audioplayer_1579231123_87339b2f3a_667fe23fc1 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audioplayer_1579231123_87339b2f3a_667fe23fc1.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoGenre = "";
    }
    this.activity.trackInfoComment = "";
    this.activity.trackInfoPath = this.item.path;
    Audioplayer_1579231123_87339b2f3a_667fe23fc1.access$5100(this.activity);
    this.activity.trackInfoRequested = true;
    Audioplayer_1579231123_87339b2f3a_667fe23fc1.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
