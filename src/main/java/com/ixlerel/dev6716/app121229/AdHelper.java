/*
 * Keeps one interstitial helper and one content-ad helper for the whole process in static fields,
 * created on the first loadContentAd. Each loadContentAd fills the screen's layout and remembers
 * that screen weakly. reset later shows the loaded interstitial over the remembered screen, so
 * loadContentAd must have run first or reset does nothing.
 */
package com.ixlerel.dev6716.app121229;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The screens' entry to the ads: a content ad in the screen's layout and an interstitial shown when
 * the user returns to the screen.
 */
public final class AdHelper {
    static InterstitialHelperBase interstitialHelper;
    static BannerHelperBase contentAdHelper;
    /** The screen that last loaded ads; the interstitial is shown over it. */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private AdHelper() {
    }

    private static void createHelpers(Context context) {
        // Both helpers are created together, so this null test on the interstitial guards the
        // content helper as well; later calls reuse them whatever screen they come from.
        if (interstitialHelper == null) {
            interstitialHelper = new AdMobInterstitialHelper(context.getString(R.string.admob_interstitial_unit_id));
            contentAdHelper = new NoOpNativeHelper();
        }
    }

    /**
     * Fills the layout with a content ad and loads the interstitial, unless one is loaded already.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        createHelpers(activity);
        // A weak reference lets a finished screen be collected; reset then gets null and shows
        // nothing.
        lastActivity = new WeakReference<>(activity);
        if (contentAdHelper.isAvailable() && contentAdHelper.load(activity, layout)) {
            contentAdHelper.show(activity, layout, 0);
        }
        if (interstitialHelper.isAvailable() && !interstitialHelper.isLoaded()) {
            interstitialHelper.load(activity);
        }
    }

    /**
     * The user returned to the screen: shows a loaded interstitial, then resets the helper so the
     * next loadContentAd loads a new one.
     */
    public static void reset() {
        Activity activity = lastActivity.get();
        if (interstitialHelper == null || activity == null) return;
        if (interstitialHelper.isLoaded()) {
            interstitialHelper.show(activity);
            interstitialHelper.reset();
        }
    }
}
