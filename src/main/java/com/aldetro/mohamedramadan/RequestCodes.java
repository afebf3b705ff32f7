package com.aldetro.mohamedramadan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call so that the intents stay apart.
 */
final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    static int next() {
        return NEXT.getAndIncrement();
    }
}
