/*
 * Hands out request codes from one process-wide atomic counter. The first call returns 1, and
 * callers on different threads each get a different value.
 */
package cloud.torviria.AhmadAlNufais;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made with them are never reused.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
