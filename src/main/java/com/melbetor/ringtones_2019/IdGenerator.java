package com.melbetor.ringtones_2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique PendingIntent request codes for this process.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
