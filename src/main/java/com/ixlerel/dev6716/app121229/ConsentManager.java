/*
 * Answers false to every consent query, with no stored state behind it.
 */
package com.ixlerel.dev6716.app121229;

/**
 * The user's ad consent. The app asks for none and stores none, so ads are never personalized.
 */
public final class ConsentManager {
    private ConsentManager() {
    }

    public static boolean hasPersonalizedConsent() {
        return false;
    }
}
