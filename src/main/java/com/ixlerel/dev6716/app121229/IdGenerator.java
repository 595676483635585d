/*
 * Hands out 1, 2, 3 and so on from one atomic counter, so concurrent callers never get the same
 * value.
 */
package com.ixlerel.dev6716.app121229;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one each call, so no two share their extras.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
