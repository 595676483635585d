/*
 * Shows the track-info dialog for one audio item without looked-up details: it closes dialog 3,
 * fills only the title and URL from the item, and blanks artist, album, genre and comment before
 * opening dialog 2.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230370_a8912ae27b_bd14de796d$18 implements Runnable {
    final Audioplayer_1579230370_a8912ae27b_bd14de796d activity;
    final AudioItem item;

    Audioplayer_1579230370_a8912ae27b_bd14de796d$18(Audioplayer_1579230370_a8912ae27b_bd14de796d audioplayer_1579230370_a8912ae27b_bd14de796d, AudioItem audioItem) {
        this.activity = audioplayer_1579230370_a8912ae27b_bd14de796d;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1579230370_a8912ae27b_bd14de796d.access$5300(this.activity);
        // Unlike the TrackInfo listener, this call runs before the info fields are filled in.
        Audioplayer_1579230370_a8912ae27b_bd14de796d.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1579230370_a8912ae27b_bd14de796d.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
