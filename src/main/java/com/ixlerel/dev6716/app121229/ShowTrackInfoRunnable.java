/*
 * Fills the activity's track info from the item alone: title and url come from it, and artist,
 * album, year and comment are set to empty strings. Then it shows dialog 2.
 */
package com.ixlerel.dev6716.app121229;

/**
 * Shows the track info dialog without extra track details.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final AudioPlayerActivity activity;
    private final AudioItem item;
    ShowTrackInfoRunnable(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public void run() {
        // Dialog 3, the timeout and the task are cleared before any field is written, so the
        // fields are filled with nothing left running.
        activity.removeDialog(3);
        activity.stopTrackInfoTimeout();
        activity.cancelTrackInfoTask();
        activity.trackTitle = item.title;
        activity.artist = "";
        activity.album = "";
        activity.year = "";
        activity.comment = "";
        activity.trackUrl = item.url;
        activity.updateTrackInfo();
        // infoReady is set after updateTrackInfo has used the new fields and before dialog 2
        // appears.
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
