/*
 * Handles fetched track info for one audio item: it removes dialog 3, fills the player's
 * track-info fields and opens dialog 2 with showingTrackInfo set. When info is present, artist,
 * album and year come from it; when it is null they are blanked. In both cases the title and
 * description come from the item, and the shoutcast field is emptied.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231159_6d500bb511_eb92c6df4f$17 implements TrackInfoListener {
    final Audioplayer_1579231159_6d500bb511_eb92c6df4f outer;

    final AudioItem item;

    Audioplayer_1579231159_6d500bb511_eb92c6df4f$17(Audioplayer_1579231159_6d500bb511_eb92c6df4f player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1579231159_6d500bb511_eb92c6df4f.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
        } else {
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        Audioplayer_1579231159_6d500bb511_eb92c6df4f.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        // Here access$5500 runs after showingTrackInfo is true, whereas the fallback runnable
        // calls it before the fields are filled.
        Audioplayer_1579231159_6d500bb511_eb92c6df4f.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
