/*
 * An interstitial helper that declines everything: it reports unavailable and never loaded, load
 * and show return false, and release does nothing.
 */
package com.ixlerel.dev6716.app121229;

import android.app.Activity;

/**
 * No operation helper class. Does not load ads
 */
public final class NoOpInterstitialHelperB extends InterstitialHelperBase {
    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean load(Activity activity) {
        return false;
    }

    @Override
    protected int getAdType() {
        // It reports AdNetwork.NONE, so callers can tell that no ad network is behind this helper.
        return AdNetwork.NONE;
    }

    @Override
    protected boolean show(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected void release() {

    }
}
