/*
 * Receives track info for one AudioItem, closes dialog 3, ends the playlist operation, fills the
 * owning object's track-info fields and shows dialog 2. Title and description always come from the
 * item. Artist, album and year come from trackInfo, or become empty strings when it is null. The
 * shoutcast field is always cleared.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230170_e20efab950_f6cf214d13$17
    implements TrackInfoListener {

        final Audioplayer_1579230170_e20efab950_f6cf214d13 this$0;
        final AudioItem val$item;

        Audioplayer_1579230170_e20efab950_f6cf214d13$17(Audioplayer_1579230170_e20efab950_f6cf214d13 this$0, AudioItem item) {
                this.this$0 = this$0;
                this.val$item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
                this$0.removeDialog(3);
                this$0.finishPlaylistOperation();
                this$0.trackInfoTitle = val$item.title;
                if (trackInfo != null) {
                        this$0.trackInfoArtist = trackInfo.artist;
                        this$0.trackInfoAlbum = trackInfo.album;
                        this$0.trackInfoYear = trackInfo.year;
                } else {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                }
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                // All fields are set before updateTrackInfoDialog, so the dialog reads the new
                // values. showDialog comes last, after the dialog content is ready.
                this$0.updateTrackInfoDialog();
                this$0.showingTrackInfo = true;
                this$0.handleDialogPlaylistOperationRunnable();
                this$0.showDialog(2);
        }
}
