/*
 * Forwards a stream-info task's result for one audio item to the owner's onItemInfoLoaded; errors
 * are never forwarded, only sometimes recorded.
 */
package com.ixlerel.dev6716.app121229;

final class ItemLoadListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Audioplayer_1579230901_6e8bd24f8a_c1678107d5 owner;

    ItemLoadListener(Audioplayer_1579230901_6e8bd24f8a_c1678107d5 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        owner.onItemInfoLoaded(item, listenerStats);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only error codes -3 and -1 keep their message in the owner's streamErrorMessage; any
        // other code is dropped silently.
        if (errorCode == -3 || errorCode == -1) {
            owner.streamErrorMessage = msg;
        }
    }

}
