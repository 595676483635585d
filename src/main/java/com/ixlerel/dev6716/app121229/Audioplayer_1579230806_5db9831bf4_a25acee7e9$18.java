/*
 * Shows track info for one item from the item alone. It closes dialog 3, stops the lookup, empties
 * artist, title, album and comment, and takes the name and description from the item before dialog
 * 2 opens.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230806_5db9831bf4_a25acee7e9$18 implements Runnable {
    final Audioplayer_1579230806_5db9831bf4_a25acee7e9 audioPlayer;
    final AudioItem item;

    Audioplayer_1579230806_5db9831bf4_a25acee7e9$18(Audioplayer_1579230806_5db9831bf4_a25acee7e9 audioPlayer,
                                                    AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.stopTrackInfoLookup();
        audioPlayer.refreshControls();
        audioPlayer.infoName = item.name;
        audioPlayer.infoArtist = "";
        audioPlayer.infoTitle = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoDescription = item.description;
        // updateTrackInfo runs only after every info field has been set.
        audioPlayer.updateTrackInfo();
        audioPlayer.showTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
