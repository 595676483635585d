// Stand-in for the Google Mobile Ads SDK class of the same name (no registry here serves the SDK):
// only what the app calls. Its class names the network-extras bundle of an AdMob request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
