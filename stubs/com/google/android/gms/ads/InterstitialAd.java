// Stand-in for the Google Mobile Ads SDK class of the same name (no registry here serves the SDK):
// only what the app calls, and getAdRequest to read the last request back. No network: a load
// succeeds unless the ad unit id is empty; a shown ad is closed a moment later, as a user would.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** How long a shown ad stays open before the user closes it. */
    public static final long SHOWN_MILLIS = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private AdRequest adRequest;
    private boolean loaded;

    /**
     * The context is ignored here, whereas the SDK uses it to load and show ads.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public void loadAd(AdRequest request) {
        adRequest = request;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An unit id that is not set fails here through onAdFailedToLoad; the SDK instead
                // throws IllegalStateException when loadAd comes before setAdUnitId.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    if (adListener != null) adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                loaded = true;
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (adListener != null) adListener.onAdOpened();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdClosed();
            }
        }, SHOWN_MILLIS);
    }
}
