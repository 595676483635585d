/*
 * Fills the same track-info fields as Audioplayer_1579231123_87339b2f3a_667fe23fc1$17 when there
 * are no track details: title and path come from the item, and artist, album, genre and comment
 * are blank. It removes dialog 3, sets trackInfoRequested and shows dialog 2. Here access$5500 is
 * called before the fields are filled, not after.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231123_87339b2f3a_667fe23fc1$18
  implements Runnable
{
  final Audioplayer_1579231123_87339b2f3a_667fe23fc1 activity;
  final AudioItem item;

  Audioplayer_1579231123_87339b2f3a_667fe23fc1$18(Audioplayer_1579231123_87339b2f3a_667fe23fc1 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1579231123_87339b2f3a_667fe23fc1.access$5300(this.activity);
    Audioplayer_1579231123_87339b2f3a_667fe23fc1.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoGenre = "";
    this.activity.trackInfoComment = "";
    this.activity.trackInfoPath = this.item.path;
    Audioplayer_1579231123_87339b2f3a_667fe23fc1.access$5100(this.activity);
    this.activity.trackInfoRequested = true;
    this.activity.showDialog(2);
  }
}
