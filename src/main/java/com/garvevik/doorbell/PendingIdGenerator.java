package com.garvevik.doorbell;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the process uses.
 */
final class PendingIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIdGenerator() {
    }

    static int next() {
        // The first id is 1. The atomic increment keeps ids distinct across threads without a
        // lock.
        return lastId.incrementAndGet();
    }
}
