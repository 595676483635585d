/*
 * Integer constants naming the ad network a helper reports.
 */
package com.ixlerel.dev6716.app121229;

/**
 * The ad networks a helper's getAdType reports.
 */
public final class AdNetwork {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdNetwork() {
    }
}
