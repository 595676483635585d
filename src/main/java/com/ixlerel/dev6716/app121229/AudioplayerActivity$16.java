/*
 * Listener for a stream info load of one AudioItem. A loaded result goes to
 * AudioplayerActivity.access$3300 together with that item.
 */
package com.ixlerel.dev6716.app121229;

final class AudioplayerActivity$16 implements StreamInfoTask.AudioLoadListener {
    final AudioplayerActivity player;
    final AudioItem item;
    
    AudioplayerActivity$16(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(AudioLoadResult result) {
        AudioplayerActivity.access$3300(player, item, result);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            player.lastBadHtml = html;
        }
    }
}
