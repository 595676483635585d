/*
 * Drives AdHelper with Robolectric: an activity, a created AudioService and a looper that the
 * tests idle by hand. showAndCloseAd loads an interstitial, shows it, runs the service intents
 * that this started, waits the time the ad stays on screen, and runs the services again. The tests
 * then check that playback was paused and resumed, that nothing starts when nothing played, that a
 * failed load shows nothing, and the ad request's extras. The static helper fields of AdHelper and
 * InterstitialHelperBase carry state between calls, so setUp clears the helper.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.InterstitialAd;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The ads through AdHelper, the AdMob helper and the Google Mobile Ads stand-in, with the real
 * AudioService. Robolectric only records started services, so the tests hand them to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    /**
     * Port 1 is never contacted: the media player shadow answers for this address from the data
     * registered in setUp.
     */
    private static final String URI = "http://127.0.0.1:1/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private LinearLayout layout;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // A 60000 ms track that finishes preparing with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        // Created only; its commands come from runStartedServices or from the tests directly.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // AdHelper's helpers are static; each test starts without them.
        AdHelper.interstitialHelper = null;
    }

    /**
     * Feeds every recorded start intent, in order, to the one created AudioService, failing on any
     * intent meant for another service, then idles the main looper so that posted work runs.
     */
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            controller.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the interstitial, shows it on the user's return, then lets the user close it. */
    private void showAndCloseAd(Runnable whileShown) {
        AdHelper.loadContentAd(activity, layout);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdHelper.interstitialHelper.isLoaded());
        // Reset is what shows the loaded ad here: afterwards the helper reports no loaded ad, and
        // the pause intents it sent wait for runStartedServices.
        AdHelper.reset();
        assertFalse(AdHelper.interstitialHelper.isLoaded());
        runStartedServices();
        whileShown.run();
        // Advancing the clock by the ad's on-screen time closes it, which sends the intents that
        // the second runStartedServices delivers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.SHOWN_MILLIS));
        runStartedServices();
    }

    @Test
    public void pausesThePlayingTrackWhileTheAdShowsAndResumesItAfter() {
        // A one-track playlist with a FILE item at URI, given straight to the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "List");
        service.setPlaylist(expander.expand(new String[] {URI}, new String[] {"Song"}, new String[1],
                new String[] {"FILE"}).build());
        controller.withIntent(new Intent(service.getPlayAction())).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());

        showAndCloseAd(() -> assertTrue(service.isPaused()));
        assertTrue(service.isPlaying());
        assertEquals(URI, service.getCurrentItem().uri);
        // The paused item is cleared once playback resumed.
        assertNull(InterstitialHelperBase.pausedAudioItem);
    }

    @Test
    public void anAdShownWithNothingPlayingStartsNothing() {
        showAndCloseAd(() -> { });
        assertTrue(service.isStopped());
        // With nothing playing, no pause listener stays registered and no activity context is kept
        // after the ad closed.
        assertFalse(InterstitialHelperBase.listeningForPause);
        assertNull(InterstitialHelperBase.activityContext);
    }

    @Test
    public void aFailedLoadLeavesNoAdToShow() {
        // An empty ad unit id: the request is sent, but loading then fails.
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("");
        assertTrue(helper.load(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isLoaded());
        assertFalse(helper.show(activity));
        // A failed show starts no service, so playback is never touched.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void asksForNonPersonalizedAdsAndLeavesTheContentLayoutEmpty() {
        AdHelper.loadContentAd(activity, layout);
        // The AdMob network extra "npa" set to "1" asks for non-personalized ads.
        assertEquals("1", ((AdMobInterstitialHelper) AdHelper.interstitialHelper).interstitialAd.getAdRequest()
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        // Loading the interstitial adds no view to the layout.
        assertEquals(0, layout.getChildCount());
    }
}
