/*
 * Shows the track-info dialog for one audio item without fetched details. It removes dialog 3,
 * fills the title and description from the item, blanks artist, album, year and shoutcast, and
 * opens dialog 2 with showingTrackInfo set.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231159_6d500bb511_eb92c6df4f$18 implements Runnable {
    final Audioplayer_1579231159_6d500bb511_eb92c6df4f outer;

    final AudioItem item;

    Audioplayer_1579231159_6d500bb511_eb92c6df4f$18(Audioplayer_1579231159_6d500bb511_eb92c6df4f player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1579231159_6d500bb511_eb92c6df4f.access$5300(this.outer);
        Audioplayer_1579231159_6d500bb511_eb92c6df4f.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audioplayer_1579231159_6d500bb511_eb92c6df4f.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
