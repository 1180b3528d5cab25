/*
 * Hands out process-wide increasing integer ids from an atomic counter; the first call returns 11
 * because the counter starts at 10.
 */
package app;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdGenerator {

    public static final AtomicInteger counter = new AtomicInteger(10);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}
