package com.bravetra.faycelsghir;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the app runs, so PendingIntents never replace
 * each other.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
