package com.selririx.lagunatal2018;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one per call so that none replaces another. */
final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {}

    static int next() {
        return LAST.incrementAndGet();
    }
}
