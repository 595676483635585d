/*
 * Shows the track info dialog for one item using only its title and description, with the other
 * fields empty.
 */
package com.ixlerel.dev6716.app121229;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;
    
    AudioplayerActivity$18(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        // Unlike the track info callback, access$5500 runs here before the fields are set.
        AudioplayerActivity.access$5500(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        AudioplayerActivity.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
