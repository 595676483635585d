/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * clearing artist, album, year and shoutcast to empty strings. Unlike the listener variant, it
 * runs handleDialogPlaylistOperationRunnable before filling the fields.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230170_e20efab950_f6cf214d13$18
        implements Runnable {

    final Audioplayer_1579230170_e20efab950_f6cf214d13 this$0;
    final AudioItem val$item;

    Audioplayer_1579230170_e20efab950_f6cf214d13$18(Audioplayer_1579230170_e20efab950_f6cf214d13 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.finishPlaylistOperation();
        this$0.handleDialogPlaylistOperationRunnable();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Called after every field is filled, so the dialog shows these values when dialog 2
        // opens.
        this$0.updateTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
