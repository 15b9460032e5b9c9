package com.torvevio.mayada.elhanawi.zrikaphone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct ids for this process, such as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
