/*
 * Declares what each in-layout ad helper supplies: availability, loading and an ad-type code stay
 * protected for subclasses, and callers outside use only show.
 */
package com.ixlerel.dev6716.app121229;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A helper for ads shown inside a screen's layout (banner, native or reward slots).
 */
public abstract class BannerHelperBase {
    protected abstract boolean isAvailable();

    protected abstract boolean load(Activity activity, View view);

    protected abstract int getAdType();

    /**
     * Puts the ad into the container; false when nothing was added.
     */
    public abstract boolean show(Activity activity, ViewGroup container, int oauthType);
}
