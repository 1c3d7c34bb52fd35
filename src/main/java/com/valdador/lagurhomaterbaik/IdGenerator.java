package com.valdador.lagurhomaterbaik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives ids that are unique while the process runs, such as PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        // The first id is 1; after Integer.MAX_VALUE the ids wrap to negative values.
        return lastId.incrementAndGet();
    }
}
