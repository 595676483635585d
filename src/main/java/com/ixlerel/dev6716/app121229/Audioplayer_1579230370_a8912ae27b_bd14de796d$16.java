/*
 * Receives listener statistics requested for one audio item, passes a result to the activity
 * together with that item, and keeps the error message only for error codes -3 and -1.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230370_a8912ae27b_bd14de796d$16 implements ListenerStatsRequest.ResultListener {
    final Audioplayer_1579230370_a8912ae27b_bd14de796d activity;
    final AudioItem item;

    Audioplayer_1579230370_a8912ae27b_bd14de796d$16(Audioplayer_1579230370_a8912ae27b_bd14de796d audioplayer_1579230370_a8912ae27b_bd14de796d, AudioItem audioItem) {
        this.activity = audioplayer_1579230370_a8912ae27b_bd14de796d;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Audioplayer_1579230370_a8912ae27b_bd14de796d.access$3300(this.activity, this.item, listenerStats);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Other error codes are dropped, so statsError keeps its previous value.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.statsError = error;
        }
    }
}
