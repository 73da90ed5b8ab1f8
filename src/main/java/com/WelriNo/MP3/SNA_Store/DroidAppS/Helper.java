/*
 * Hands out request codes from one atomic counter, so calls from any thread in the process get
 * distinct values.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small app-wide helpers.
 */
final class Helper {

    private static final AtomicInteger requestCodes = new AtomicInteger(1000);

    private Helper() {
    }

    /**
     * A request code not handed out before in this process, so PendingIntents made with flags 0
     * do not replace one another.
     */
    static int newRequestCode() {
        // Increments first, so the first call returns 1001 and each later call one more.
        return requestCodes.incrementAndGet();
    }
}
