/*
 * Shows the track info dialog for one item with only its title and location filled, leaving
 * artist, album, genre and comment empty.
 */
package com.ixlerel.dev6716.app121229;

final class TrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audioplayer_1579230901_6e8bd24f8a_c1678107d5 owner;

    TrackInfoRunnable(Audioplayer_1579230901_6e8bd24f8a_c1678107d5 owner, AudioItem i){
        this.owner = owner;
        this.item = i;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // progress dialog
        owner.stopScroller();
        // Unlike the lookup callback, the scroller restarts before the info fields are set and
        // loaded.
        owner.startScroller();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.loadTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2); // track info dialog
    }

}
