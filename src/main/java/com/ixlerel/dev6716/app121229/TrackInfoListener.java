/*
 * Fills the owner activity's track-info fields when a TrackInfo arrives, then shows dialog 2.
 * Title and description come from the AudioItem; artist, album and year come from the TrackInfo,
 * or become empty strings when it is null, and the shoutcast field is cleared. The fields are
 * reset first and set before applyTrackInfo and prepareTrackInfoDialog run.
 */
package com.ixlerel.dev6716.app121229;

final class TrackInfoListener implements TrackInfoCallback
{
    final AudioplayerActivity owner;
  final AudioItem audioItem;

  TrackInfoListener(AudioplayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      AudioplayerActivity.resetTrackInfo(this.owner);
      this.owner.trackInfoTitle = this.audioItem.title;
    if (info != null) {
        this.owner.trackInfoArtist = info.artist;
        this.owner.trackInfoAlbum = info.album;
        this.owner.trackInfoYear = info.year;
    } else {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
    }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.audioItem.description;

      AudioplayerActivity.applyTrackInfo(this.owner);
      this.owner.showingTrackInfo = true;
      AudioplayerActivity.prepareTrackInfoDialog(this.owner);
      this.owner.showDialog(2);
  }
}
