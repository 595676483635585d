/*
 * Fills the activity's track-info fields for one audio item once a TrackInfo lookup completes,
 * closing dialog 3 and then opening dialog 2 to show them.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230370_a8912ae27b_bd14de796d$17 implements TrackInfoListener {
    final Audioplayer_1579230370_a8912ae27b_bd14de796d activity;
    final AudioItem item;

    Audioplayer_1579230370_a8912ae27b_bd14de796d$17(Audioplayer_1579230370_a8912ae27b_bd14de796d audioplayer_1579230370_a8912ae27b_bd14de796d, AudioItem audioItem) {
        this.activity = audioplayer_1579230370_a8912ae27b_bd14de796d;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1579230370_a8912ae27b_bd14de796d.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre set to empty
        // strings so values from an earlier track are not shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always cleared, since neither the item nor TrackInfo provides one here.
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1579230370_a8912ae27b_bd14de796d.access$5100(this.activity);
        // The flag is set before dialog 2 is shown, so the dialog code can see that track info is
        // on display.
        this.activity.showingTrackInfo = true;
        Audioplayer_1579230370_a8912ae27b_bd14de796d.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
