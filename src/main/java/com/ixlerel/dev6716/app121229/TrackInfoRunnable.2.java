/*
 * Shows dialog 2 with only the AudioItem's title and description, clearing the artist, album, year
 * and shoutcast fields. Unlike TrackInfoListener, it calls prepareTrackInfoDialog before the
 * fields are set and runs applyTrackInfo afterwards.
 */
package com.ixlerel.dev6716.app121229;

final class TrackInfoRunnable implements Runnable
{
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    TrackInfoRunnable(AudioplayerActivity activity, AudioItem item)
    {
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioplayerActivity.resetTrackInfo(this.owner);
        AudioplayerActivity.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;

        AudioplayerActivity.applyTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
