/*
 * Fills the player's track info fields for one item when track info arrives, then swaps dialog 3
 * for dialog 2.
 */
package com.ixlerel.dev6716.app121229;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity player;
    final AudioItem item;
    
    AudioplayerActivity$17(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        player.trackInfoTitle = item.title;
        // Title and description always come from the item. A null trackInfo leaves artist, album
        // and year as empty strings, and the shoutcast field is always empty.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        AudioplayerActivity.access$5100(player);
        // showingTrackInfo is set before access$5500 runs and dialog 2 is shown.
        player.showingTrackInfo = true;
        AudioplayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
