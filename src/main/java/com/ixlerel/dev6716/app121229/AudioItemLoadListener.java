/*
 * Passes one audio item's stream info load result to the activity, paired with that item. On
 * failure it only records the error message on the activity.
 */
package com.ixlerel.dev6716.app121229;

/**
 * Receives the stream info loading result for an audio item.
 */
final class AudioItemLoadListener implements StreamInfoTask.ResultListener {
    private final AudioPlayerActivity activity;
    private final AudioItem item;
    AudioItemLoadListener(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public void onLoaded(AudioLoadResult loadResult) {
        activity.onStreamInfoLoaded(item, loadResult);
    }
    @Override
    public void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the message. Any other code matches no case and is ignored,
        // so the activity's previous errorMessage stays as it was.
        switch (errorCode) {
            case -3:
            case -1:
                activity.errorMessage = errorMessage;
                break;
        }
    }
}
