/*
 * Keeps one process-wide AtomicInteger so callers on any thread never receive the same id from
 * next.
 */
package com.melmeza.noriel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, e.g. request codes that keep PendingIntents
 * apart.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private IdGenerator() {
    }

    /**
     * @return an id greater than every id returned before
     */
    public static int next() {
        // The counter starts at 0, so the first id handed out is 1.
        return lastId.incrementAndGet();
    }
}
