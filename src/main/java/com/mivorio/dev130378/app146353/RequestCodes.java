/*
 * Gives each PendingIntent a distinct request code from one process-wide counter that starts at
 * 1000.
 */
package com.mivorio.dev130378.app146353;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a fresh one on each call, so that two PendingIntents for
 * the same target never replace each other.
 */
final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // getAndIncrement is atomic, so two threads calling at once still get different codes:
        // 1000, then 1001, and so on.
        return NEXT.getAndIncrement();
    }
}
