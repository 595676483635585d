/*
 * Wraps a single AdMob interstitial behind the InterstitialHelperBase contract. load builds a
 * request that marks test devices and asks for non-personalized ads when ConsentManager reports no
 * personalized consent, then starts loading. show works only once the ad has loaded, stores the
 * activity and audio flags in static fields of InterstitialHelperBase, and asks AudioService to
 * pause playback. When the ad closes, the listener reads those same fields to resume audio, clears
 * them, then calls notifyClosed.
 */
package com.ixlerel.dev6716.app121229;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    private String adUnitId;
    /**
     * Current ad; it is null before load and after close, load failure, release or reset, which
     * makes isLoaded and show report false.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String unitId) {
        adUnitId = unitId;
    }

    /**
     * Adds every id in the list as a test device and returns the same builder. The list must not
     * be null; a null builder or an empty list adds nothing.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder request, List<String> testDeviceIds) {
        if (request != null && !testDeviceIds.isEmpty())
            for (int i = 0; i < testDeviceIds.size(); i++)
                request.addTestDevice(testDeviceIds.get(i));
        return request;
    }

    private static AdRequest buildAdRequest() {
        AdRequest.Builder request = new AdRequest.Builder();

        request.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        request = addTestDevices(request, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));

        String customTestDevices = "";
        // Additional comma-separated test device ids
        if (!customTestDevices.isEmpty()) {
            List<String> customDevices = new ArrayList<>();
            if (!customTestDevices.isEmpty()) {
                // Splits on commas and trims surrounding whitespace, so "a , b" yields the ids "a"
                // and "b".
                String[] tmp = customTestDevices.split("\\s*,\\s*");
                customDevices = Arrays.asList(tmp);
            }
            request = addTestDevices(request, customDevices);
        }

        // Without consent, request non-personalized ads
        if (!ConsentManager.hasPersonalizedConsent()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return request.build();
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    protected boolean load(Activity activity) {
        if (activity == null) return false;

        // Each call replaces any previous ad with a new one built on the application context, so a
        // loaded ad not yet shown is discarded.
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(adUnitId);
        if (interstitialAd != null) {
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = buildAdRequest();

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {
                        // Dropping the ad forces a fresh load before the next show.
                        interstitialAd = null;

                        // Resume audio that was paused while the ad was shown
                        Context context = InterstitialHelperBase.activityContext;
                        // Audio is handled only when show reached AudioService; otherwise show has
                        // already undone the receiver setup.
                        if (context != null && InterstitialHelperBase.audioServiceExists) {
                            InterstitialHelperBase.unregisterAudioReceiver();
                            // A non-null item was recorded as paused, so the service is asked to
                            // resume it, and the field is cleared so it is not resumed twice.
                            if (InterstitialHelperBase.pausedAudioItem != null) {
                                Intent intent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY_IF_PAUSED",
                                        null, context, AudioService.class);
                                intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUDIO_ITEM",
                                        InterstitialHelperBase.pausedAudioItem);
                                context.startService(intent);
                                InterstitialHelperBase.pausedAudioItem = null;
                            } else {
                                InterstitialHelperBase.listeningForPause = false;
                            }
                        }
                        // Clearing the shared context drops the reference to the activity;
                        // notifyClosed runs last, after all shared state is reset.
                        InterstitialHelperBase.activityContext = null;

                        notifyClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        interstitialAd = null;
                        notifyLoadFailed();
                    }
                });
                interstitialAd.loadAd(adRequest);
            }
            // True means loading was started, not that it finished; a failure arrives later
            // through onAdFailedToLoad.
            return true;
        }
        return false;
    }

    @Override
    protected int getAdType() {
        return AdNetwork.ADMOB;
    }

    @Override
    protected boolean show(Activity activity) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Shared state is set and the receiver registered before the pause request is sent.
            InterstitialHelperBase.localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            InterstitialHelperBase.activityContext = activity;
            InterstitialHelperBase.registerAudioReceiver();
            InterstitialHelperBase.listeningForPause = true;
            // Pause any playing audio while the ad is shown
            InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.ixlerel.dev6716.app121229.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class)) != null;
            if (!InterstitialHelperBase.audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                InterstitialHelperBase.activityContext = null;
                InterstitialHelperBase.listeningForPause = false;
                InterstitialHelperBase.unregisterAudioReceiver();
            }
            // The ad is shown whether or not audio could be paused.
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected void release() {
        // Only drops the reference; a later load builds a new ad.
        if (interstitialAd != null)
            interstitialAd = null;
    }

    @Override
    protected void reset() {
        if (interstitialAd != null)
            interstitialAd = null;
    }
}
