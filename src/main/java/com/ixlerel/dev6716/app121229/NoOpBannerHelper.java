/*
 * A banner helper that declines every request: it reports unavailable, and both load and show
 * return false, so no view is ever filled.
 */
package com.ixlerel.dev6716.app121229;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * No operation helper class. Does not load ads
 */
public final class NoOpBannerHelper extends BannerHelperBase {
    @Override
    protected int getAdType() {
        // Zero is returned as the ad type rather than a named AdNetwork value.
        return 0;
    }

    @Override
    public boolean show(Activity activity, ViewGroup container, int oauthType) {
        return false;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean load(Activity activity, View view) {
        return false;
    }
}
