/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got. No track field
 * or infoReady is changed.
 */
package com.ixlerel.dev6716.app121229;

/**
 * Track info display error runnable.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final AudioPlayerActivity activity;
    TrackInfoErrorRunnable(AudioPlayerActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, 
            R.string.unable_to_get_track_info, 
            android.widget.Toast.LENGTH_LONG).show();
    }
}
