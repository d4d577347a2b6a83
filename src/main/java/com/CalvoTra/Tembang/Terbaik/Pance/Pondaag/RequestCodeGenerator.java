package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Hands out a new PendingIntent request code on each call, so PendingIntents that differ only
 * in their extras are not merged.
 */
public final class RequestCodeGenerator {
    private static int lastCode = 1000;

    private RequestCodeGenerator() {
    }

    public static int next() {
        return ++lastCode;
    }
}
