/*
 * Listener bound to one AudioItem. It hands a finished audio load back to the owning object and
 * keeps the HTML of loads reported with type -3 or -1.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230170_e20efab950_f6cf214d13$16
    implements StreamInfoTask.AudioLoadListener {

        final Audioplayer_1579230170_e20efab950_f6cf214d13 this$0;
        final AudioItem item;

        Audioplayer_1579230170_e20efab950_f6cf214d13$16(Audioplayer_1579230170_e20efab950_f6cf214d13 this$0, AudioItem item) {
                this.this$0 = this$0;
                this.item = item;
        }

        @Override
        public final void onAudioLoaded(AudioLoadResult result) {
                this$0.finishAudioLoad(item, result);
        }

        @Override
        public final void onLoadStatus(String html, int type) {
                // Only these two types record the HTML. Other types leave the previous lastBadHtml
                // in place.
                if (type == -3 || type == -1) {
                        this$0.lastBadHtml = html;
                }
        }
}
