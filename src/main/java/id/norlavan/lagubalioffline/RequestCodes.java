package id.norlavan.lagubalioffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different, so that they don't replace each
 * other.
 */
final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
