/*
 * Fills the owner's info fields from a track-info lookup for one item, then closes the progress
 * dialog, restarts the scroller and opens the track info dialog.
 */
package com.ixlerel.dev6716.app121229;

final class TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1579230901_6e8bd24f8a_c1678107d5 owner;

    TrackInfoCallback(Audioplayer_1579230901_6e8bd24f8a_c1678107d5 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3); // progress dialog
        owner.stopScroller();
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        if (info != null){
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always cleared, whatever the lookup returned.
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.loadTrackInfo();
        owner.trackInfoShown = true;
        owner.startScroller();
        owner.showDialog(2); // track info dialog
    }

}
