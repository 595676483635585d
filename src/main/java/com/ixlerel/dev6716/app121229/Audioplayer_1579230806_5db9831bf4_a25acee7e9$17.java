/*
 * Fills the player's track-info fields when a lookup for one item completes, stops the lookup, and
 * then replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230806_5db9831bf4_a25acee7e9$17 implements TrackInfoListener {
    final Audioplayer_1579230806_5db9831bf4_a25acee7e9 audioPlayer;
    final AudioItem item;

    Audioplayer_1579230806_5db9831bf4_a25acee7e9$17(Audioplayer_1579230806_5db9831bf4_a25acee7e9 audioPlayer,
                                                    AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioPlayer.removeDialog(3);
        audioPlayer.stopTrackInfoLookup();
        // Name and description always come from the item. Artist, title and album come from
        // trackInfo, or are set to empty strings when it is null, and the comment is always
        // cleared.
        audioPlayer.infoName = item.name;
        if (trackInfo != null) {
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoTitle = trackInfo.title;
            audioPlayer.infoAlbum = trackInfo.album;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoTitle = "";
            audioPlayer.infoAlbum = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoDescription = item.description;
        // The fields are set first so updateTrackInfo uses them, and showTrackInfo is set before
        // refreshControls so the controls reflect it.
        audioPlayer.updateTrackInfo();
        audioPlayer.showTrackInfo = true;
        audioPlayer.refreshControls();
        audioPlayer.showDialog(2);
    }
}
