/*
 * Fills the activity's track info when a TrackInfo arrives, then shows dialog 2. Artist, album and
 * year come from the info, and title and url come from the item. Unlike ShowTrackInfoRunnable, it
 * cancels the task only after the fields are filled.
 */
package com.ixlerel.dev6716.app121229;

/**
 * Shows the track info dialog once the track info is available.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
    private final AudioPlayerActivity activity;
    private final AudioItem item;
    TrackInfoDialogListener(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopTrackInfoTimeout();
        activity.trackTitle = item.title;
        // A null info is handled like missing details: artist, album and year become empty
        // strings, not null.
        if (info != null) {
            activity.artist = info.artist;
            activity.album = info.album;
            activity.year = info.year;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.year = "";
        }
        // comment is always cleared, even when info is present.
        activity.comment = "";
        activity.trackUrl = item.url;
        activity.updateTrackInfo();
        activity.infoReady = true;
        activity.cancelTrackInfoTask();
        activity.showDialog(2);
    }
}
