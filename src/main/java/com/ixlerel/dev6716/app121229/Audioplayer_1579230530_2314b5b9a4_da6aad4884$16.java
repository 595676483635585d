/*
 * Load callback bound to one AudioItem. It passes each load result to the outer object's
 * handleAudioLoadResult together with that item. It stores message text in outer.lastErrorMessage
 * only for message ids -3 and -1.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230530_2314b5b9a4_da6aad4884$16 implements AudioLoader.AudioLoadListener {
    final Audioplayer_1579230530_2314b5b9a4_da6aad4884 outer;
    final AudioItem item;
    Audioplayer_1579230530_2314b5b9a4_da6aad4884$16(Audioplayer_1579230530_2314b5b9a4_da6aad4884 outer,
                                                    AudioItem item) {


        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoadResult(final AudioLoadResult state) {
        outer.handleAudioLoadResult(item, state);
    }

    @Override
    public final void onMessage(final String message, final int messageResID) {
        // Any other id, including non-negative ones, leaves lastErrorMessage unchanged.
        if ((messageResID == -3) ||
                (messageResID == -1)) {
            outer.lastErrorMessage= message;
        }
    }

}
