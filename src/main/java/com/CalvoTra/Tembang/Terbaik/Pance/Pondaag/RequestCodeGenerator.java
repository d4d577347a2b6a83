package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call, so PendingIntents that differ only
 * in their extras are not merged.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
