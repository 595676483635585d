/*
 * Subclasses load, show and release an ad for one ad type, and the base adds log lines for close
 * and load failure. The static fields and receiver are shared by all helpers.
 * localBroadcastManager must be set before registerAudioReceiver is called. While
 * listeningForPause is set, the receiver stores the track from the first Paused broadcast.
 */
package com.ixlerel.dev6716.app121229;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * A helper for full-screen ads. The static audio state lets a shown ad pause the playing track
 * and resume that same track when the ad closes.
 */
public abstract class InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBase";

    /** The activity that showed the ad, until the ad closes. */
    static Context activityContext;
    static LocalBroadcastManager localBroadcastManager;
    /** True from show until AudioService reports the track it paused. */
    static boolean listeningForPause;
    /** Whether the pause request at show time reached AudioService. */
    static boolean audioServiceExists;
    /** The track AudioService paused for the ad, to be resumed when it closes. */
    static AudioItem pausedAudioItem;

    private static final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag after the first match keeps a later pause from replacing the track
            // captured for this ad.
            if (listeningForPause
                    && "Paused".equals(intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE"))) {
                pausedAudioItem = intent.getParcelableExtra("com.ixlerel.dev6716.app121229.extra.AUDIO_ITEM");
                listeningForPause = false;
            }
        }
    };

    static void registerAudioReceiver() {
        IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED");
        // Intents that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }

    static void unregisterAudioReceiver() {
        // Removes the same static receiver instance that registerAudioReceiver added.
        localBroadcastManager.unregisterReceiver(audioReceiver);
    }

    protected abstract boolean isAvailable();

    /**
     * Starts loading an ad; the outcome arrives later.
     */
    protected abstract boolean load(Activity activity);

    protected abstract int getAdType();

    /**
     * Shows a loaded ad; false when there is none.
     */
    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void release();

    /**
     * Forgets the current ad so the next load starts a new one.
     */
    protected void reset() {
    }

    /**
     * Both notifications only log, with getAdType naming which helper sent them.
     */
    protected void notifyClosed() {
        Log.d(TAG, "Interstitial closed (ad type " + getAdType() + ")");
    }

    protected void notifyLoadFailed() {
        Log.d(TAG, "Interstitial failed to load (ad type " + getAdType() + ")");
    }
}
