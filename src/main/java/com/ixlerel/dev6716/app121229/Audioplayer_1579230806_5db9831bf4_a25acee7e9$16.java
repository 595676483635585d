/*
 * Passes a stream-info task's callbacks for one audio item to the player: stats go to
 * handleListenerStats together with that item, and status messages are kept only for codes -3 and
 * -1.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230806_5db9831bf4_a25acee7e9$16 implements StreamInfoTask.ResultListener {
    final Audioplayer_1579230806_5db9831bf4_a25acee7e9 audioPlayer;
    final AudioItem item;

    Audioplayer_1579230806_5db9831bf4_a25acee7e9$16(Audioplayer_1579230806_5db9831bf4_a25acee7e9 audioPlayer,
                                                    AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        audioPlayer.handleListenerStats(item, listenerStats);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other code leaves statusMessage unchanged.
        if (code == -3 || code == -1) {
            audioPlayer.statusMessage = message;
        }
    }
}
